// Stand-in for the host platform's DAO column converter: a field kept as a string column.
package rogo.iot.module.platform.dao;

public interface DaoColumnConverter<T> {

    Object fromStringToOBj(String dbValue);

    String fromObjToString(Object entityValue);
}
