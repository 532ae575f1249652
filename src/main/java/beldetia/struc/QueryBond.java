package beldetia.struc;

/**
 * A bond with a query string (a SMARTS bond expression, or a keyword like "NONAROMATIC").
 */
public class QueryBond extends MolBond {
    private static final long serialVersionUID = -1729806547616512713L;

    private String querystr;

    /**
     * Creates a query bond of type any with the given query string.
     */
    public QueryBond(MolAtom a1, MolAtom a2, String qs) {
        super(a1, a2, ANY);
        querystr = qs;
    }

    /**
     * Creates a query bond with the given flags and no query string.
     */
    public QueryBond(MolAtom a1, MolAtom a2, int flags) {
        super(a1, a2, flags);
    }

    protected QueryBond(QueryBond b) {
        super(b);
        querystr = b.querystr;
    }

    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String s) {
        querystr = s;
        resetGrinv();
    }

    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        QueryBond b = new QueryBond(a1, a2, getFlags());
        b.querystr = querystr;
        return b;
    }

    public Object clone() {
        return new QueryBond(this);
    }

    public boolean haveEqualProperties(CEdge e) {
        if (!super.haveEqualProperties(e)) {
            return false;
        }
        String qs = ((MolBond) e).getQuerystr();
        return querystr == null ? qs == null : querystr.equals(qs);
    }
}
