package game;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/** Opens a connection, for the suite build tests to merge. */
public class Net {

    public static Connection open(String url) throws IOException {
        return Connector.open(url);
    }
}
