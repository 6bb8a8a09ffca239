package jalvelix;

/**
 * A cloud request that POSTs a JSON body; otherwise as GetApiRequest.
 */
public abstract class PostApiRequest<T> extends GetApiRequest<T> {
    private final String jsonBody;

    public PostApiRequest(String jsonBody) {
        this.jsonBody = jsonBody;
    }

    /**
     * This is returned as given. SmartApi's get requests pass null here.
     */
    @Override
    String getBody() {
        return jsonBody;
    }
}
