// Stands in for the phone's AMR player: a silent player that goes through the player states.
package javax.microedition.media;

import java.util.Timer;
import java.util.TimerTask;

import org.microemu.midp.media.BasicPlayer;

/**
 * Plays an AMR-NB clip silently: started, it stays STARTED for as long as the clip's frames last
 * (20 ms each) and then returns to PREFETCHED, as the phone's player does at the end of media.
 */
class AmrPlayer extends BasicPlayer
{
    private static final byte[] MAGIC = { '#', '!', 'A', 'M', 'R', '\n' };

    /** Bytes per frame, header byte included, by frame type 0..15 (0: no such frame). */
    private static final int[] FRAME_BYTES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 0, 0, 0, 0, 0, 0, 1 };

    private static final Timer CLOCK = new Timer(true);

    private final long lengthMs;

    private TimerTask ending;

    AmrPlayer(byte[] data) throws MediaException
    {
        for (int i = 0; i < MAGIC.length; i++)
        {
            if (data.length <= i || data[i] != MAGIC[i])
            {
                throw new MediaException("not an AMR clip");
            }
        }
        int frames = 0;
        for (int at = MAGIC.length; at < data.length; frames++)
        {
            int size = FRAME_BYTES[(data[at] >> 3) & 15];
            if (size == 0)
            {
                throw new MediaException("bad AMR frame");
            }
            at += size;
        }
        lengthMs = frames * 20L;
        setLoopCount(1);
    }

    public void realize() throws MediaException
    {
        if (getState() == UNREALIZED)
        {
            setState(REALIZED);
        }
    }

    public void prefetch() throws MediaException
    {
        realize();
        if (getState() == REALIZED)
        {
            setState(PREFETCHED);
        }
    }

    public synchronized void start() throws MediaException
    {
        prefetch();
        if (getState() == STARTED)
        {
            return;
        }
        super.start();
        int loops = getLoopCount();
        if (loops > 0)
        {
            ending = new TimerTask()
            {
                public void run()
                {
                    endOfMedia(this);
                }
            };
            CLOCK.schedule(ending, lengthMs * loops);
        }
    }

    private synchronized void endOfMedia(TimerTask task)
    {
        if (ending == task)
        {
            halt();
        }
    }

    /** A started player stops where it is and stays prefetched. */
    private void halt()
    {
        if (getState() == STARTED)
        {
            ending = null;
            setState(PREFETCHED);
        }
    }

    public synchronized void deallocate()
    {
        halt();
        if (getState() == PREFETCHED)
        {
            setState(REALIZED);
        }
    }

    public synchronized void close()
    {
        ending = null;
        setState(CLOSED);
    }

    public String getContentType()
    {
        return "audio/amr";
    }

    public Control[] getControls()
    {
        return new Control[0];
    }

    public Control getControl(String type)
    {
        return null;
    }
}
