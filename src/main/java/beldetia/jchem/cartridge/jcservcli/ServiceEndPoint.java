package beldetia.jchem.cartridge.jcservcli;

/**
 * A JChem service URL and whether it is believed to be up.
 */
public class ServiceEndPoint {

    private String url;

    private boolean status = true;

    public ServiceEndPoint(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
