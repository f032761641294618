/*
 * Static stream and text helpers: splitting a CSV-style line, copying one stream into another and
 * closing both, opening the first entry of a zip stream, and reading a whole stream into one
 * string. Their only shared state is a log tag.
 */
package unnamed;

import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StreamUtils {
    private static final String logTag = SQLiteAssetHelper.class.getSimpleName();

    public static List<String> splitCsv(String row, char separator)
    {
        List<String> tokensOnThisLine = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean inQuotes = false;
        char[] chars = row.toCharArray();
        // Quotes toggle a flag and stay in the token; separators outside quotes end a non-empty
        // token and empty tokens are dropped. E.g. a,"b,c",,d with ',' gives a, "b,c" and d.
        for(int n = 0; n < row.length(); ++n) {
            if(chars[n] == '\"')
            {
                if(!inQuotes) {
                    inQuotes = true;
                }
                else {
                    inQuotes = false;
                }
            }

            if(chars[n] == separator && !inQuotes)
            {
                if(sb.length() > 0) {
                    tokensOnThisLine.add(sb.toString().trim());
                    sb = new StringBuilder();
                }
            }
            else
            {
                sb.append(chars[n]);
            }
        }
        if(sb.length() > 0) {
            tokensOnThisLine.add(sb.toString().trim());
        }

        return tokensOnThisLine;
    }

    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];

        int readBytes = 0;
        try {
            // Loops until read returns 0 or -1; both streams are closed in finally, output first,
            // even when copying throws.
            while ((readBytes = inputStream.read(buffer)) > 0)
                outputStream.write(buffer, 0, readBytes);

            outputStream.flush();
        } finally {
            outputStream.close();

            inputStream.close();
        }
    }

    public static ZipInputStream openZipStream(InputStream in) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(in);
        ZipEntry ze = null;
        // Returns the stream positioned at its first entry so reads yield that entry's bytes; with
        // no entry, null is returned.
        if ((ze = zipInputStream.getNextEntry()) != null) {
            Log.w(logTag, "extracting file: '" + ze.getName() + "'...");
        } else {
            zipInputStream = null;
        }
        return zipInputStream;
    }

    public static String readAll(InputStream in) {
        // The \A delimiter matches only at input start, so next returns the whole stream; an empty
        // stream makes next throw NoSuchElementException.
        return new Scanner(in).useDelimiter("\\A").next();
    }
}
