// Stand-in for the host platform's API: a transaction of the runtime. The stand-in runtime holds no
// transactional resources, so there is nothing to commit, roll back or close.
package emds.epi.impl.context;

public class RuntimeContextHandle {
    public void commit() {
    }

    public void rollback() {
    }

    public void close() {
    }
}
