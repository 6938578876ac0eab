// Stands in for the phone's AMR player: MicroEmulator's Manager returns null for audio/amr.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates players for AMR sound, as the phone does. The clips play nothing audible; a started
 * player stays started for the clip's length and then stops by itself.
 */
public final class Manager
{
    private Manager()
    {
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = stream.read(buffer)) > 0; )
        {
            data.write(buffer, 0, n);
        }
        return new AmrPlayer(data.toByteArray());
    }
}
