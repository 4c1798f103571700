package ag.common.models;

import java.io.Serializable;

/**
 * Root of every model and event payload. Serializable, so it travels as the "obj" extra of an
 * Intent. Declares no JSON fields, so subclasses may use any key.
 */
public abstract class JObject implements Serializable {

    public long getId() {
        return 0;
    }
}
