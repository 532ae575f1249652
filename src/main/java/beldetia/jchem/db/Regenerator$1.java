package beldetia.jchem.db;
