package beldetia.jep;

/**
 * Description of a Chemical Terms function, read from the evaluator configuration: its kind
 * (plain function or calculator plugin), return type, text, parameters, examples and
 * categories.
 */
public class CTFunctionData {

    public static final int FUNCTION = 0;

    public static final int PLUGIN_FUNCTION = 1;

    private int functionType;
    private String returnType;
    private String description;
    private String parameters;
    private UserParam[] userParams;
    private String generalExample;
    private String moleculeContextExample;
    private String reactionContextExample;
    private String[] categories;

    public CTFunctionData(int functionType, String returnType, String description,
            String parameters, UserParam[] userParams, String generalExample,
            String moleculeContextExample, String reactionContextExample, String[] categories) {
        this.functionType = functionType;
        this.returnType = returnType;
        this.description = description;
        this.parameters = parameters;
        this.userParams = userParams;
        this.generalExample = generalExample;
        this.moleculeContextExample = moleculeContextExample;
        this.reactionContextExample = reactionContextExample;
        this.categories = categories;
    }

    public int getFunctionType() {
        return functionType;
    }

    public String getReturnType() {
        return returnType;
    }

    public String getDescription() {
        return description;
    }

    public String getParameters() {
        return parameters;
    }

    public UserParam[] getUserParams() {
        return userParams;
    }

    public String getGeneralExample() {
        return generalExample;
    }

    public String getMoleculeContextExample() {
        return moleculeContextExample;
    }

    public String getReactionContextExample() {
        return reactionContextExample;
    }

    public String[] getCategories() {
        return categories;
    }
}
