package beldetia.jchem.db;

/**
 * interface Transfer contains the database update types
 */
public interface Transfer
{
    /**
     * The update type codes start at 1, and each must stay distinct.
     */
    int MOLFILE = 1;
    int SDFILE = 2;
    int SMILES = 3;
    int JTF = 4;
    int RDFILE = 5;
    int MRV = 6;
    int RXNFILE = 7;
    int MOL2FILE = 8;
    int INCHI = 9;
}
