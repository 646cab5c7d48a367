// Stand-in for the host platform's entity property; only its name is read.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
