package gr.cytaza.tachograph.demo_data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

public class ReadStaticDataCallable  implements Callable {
    private final InputStream inputStream;

    public ReadStaticDataCallable(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public Object call() throws Exception {
        BufferedReader br
                = new BufferedReader(new InputStreamReader(this.inputStream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while (true) {
            try {
                // The loop ends when readLine() returns null at end of stream, or with a read
                // error, which is passed on to the caller.
                if ((line = br.readLine()) == null)
                    break;

                System.out.println(line);
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
            // Lines are joined with no separator, so every line break is dropped; each line is
            // also echoed to standard output.
            sb.append(line);
        }
        return sb.toString();
    }
}
