package ag.common.data;

import ag.common.models.JObject;

/**
 * Base of the API models. Declares no JSON fields; subclasses that have an id override getId().
 */
public class DataObject extends JObject {

    public DataObject() {
        super();
    }

    @Override
    public long getId() {
        return 0;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(DataObject[] list);
    }
}
