import com.teltavo.utils.ManifestReaderUtils;
import com.teltavo.utils.ParsedFile;
import com.teltavo.utils.ParsedFileParameters;

import java.util.Arrays;

/**
 * Prints the library's version, then parses a small delimited text and prints one typed column.
 */
public class Example {

   public static void main(String[] args) throws Exception {
      System.out.println("teltavo-utils version " + ManifestReaderUtils.getVersion());

      ParsedFileParameters params = new ParsedFileParameters();
      params.setHeaderRowsQty(1);
      ParsedFile file = ParsedFile.getInstance("name,price\napple,1.25\npear,0.80\n", params);
      System.out.println("price: " + Arrays.toString(file.getDataColumnAsDouble("Columns_0", "price")));
   }
}
