package kd.bos.dataentity.metadata;

/** Stand-in for the platform's entity type: its name. */
public interface IDataEntityType {
    String getName();
}
