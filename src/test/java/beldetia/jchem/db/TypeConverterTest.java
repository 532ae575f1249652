package beldetia.jchem.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

import beldetia.jchem.db.sql.TypeConverter;

public class TypeConverterTest {

    @Test
    public void convertsStringsToTheValuesOfTheType() throws Exception {
        assertEquals(Integer.valueOf(42), TypeConverter.convert(" 42", Types.INTEGER));
        assertEquals(Double.valueOf(1.5), TypeConverter.convert("1.5", Types.DOUBLE));
        assertEquals("x", TypeConverter.convert("x", Types.VARCHAR));
        assertNull(TypeConverter.convert(null, Types.INTEGER));
    }

    @Test(expected = SQLException.class)
    public void aValueNotOfTheTypeIsRefused() throws Exception {
        TypeConverter.convert("4x", Types.INTEGER);
    }
}
