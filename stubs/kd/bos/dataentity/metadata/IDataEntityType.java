// Stand-in for the host platform's entity type; only its name is read.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
