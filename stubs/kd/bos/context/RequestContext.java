// Stand-in for the host platform's request context: the user and org of the data file.
package kd.bos.context;

import kd.bos.orm.DataStore;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return DataStore.user();
    }

    public long getOrgId() {
        return DataStore.org();
    }
}
