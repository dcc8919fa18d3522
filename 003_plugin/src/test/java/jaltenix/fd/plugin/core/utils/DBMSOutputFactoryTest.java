package jaltenix.fd.plugin.core.utils;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;

import org.junit.Test;

public class DBMSOutputFactoryTest
{
  /**
   * PostgreSQL gets the no-op output; a connection reporting Oracle (a stand-in, Oracle cannot run here) gets
   * OracleDBMSOut.
   */
  @Test
  public void outputFollowsDatabaseProduct() throws Exception
  {
    try (Connection conn = TestDatabases.postgres())
    {
      assertTrue(DBMSOutputFactory.getDBMSOutput(conn) instanceof DefaultDBMSOut);
    }
    assertTrue(DBMSOutputFactory.getDBMSOutput((Connection) oracle(Connection.class)) instanceof OracleDBMSOut);
  }

  /**
   * Answers getDatabaseProductName with Oracle, JDBC interfaces with further stand-ins, everything else with null.
   */
  private static Object oracle(Class<?> pType)
  {
    return Proxy.newProxyInstance(pType.getClassLoader(), new Class<?>[] { pType },
        (proxy, method, args) -> method.getName().equals("getDatabaseProductName") ? DBMSOutput.ORACLE
            : method.getReturnType().isInterface() ? oracle(method.getReturnType()) : null);
  }
}
