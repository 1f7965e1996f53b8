import org.junit.BeforeClass;

/**
 * The data grid with MySQL selected, against the local MariaDB that .ci/run starts.
 */
public class MySqlDataViewsTest extends DataViewsTest {

    @BeforeClass
    public static void fill() throws Exception {
        TestApp.useMySql();
        DataViewsTest.fill();
    }
}
