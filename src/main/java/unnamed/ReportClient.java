package unnamed;

import com.meantime.j2me.MIDletController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client of the online ranking. One HTTP POST to the JAD's Ranking-URL carries name, code, whether
 * the player exists, score, place and track (DataOutputStream: UTF, UTF, boolean, int, byte,
 * byte). The answer is a boolean: true is followed by a row count and rows of int rank, byte
 * (1 for the asking player), UTF name and int score; false by the server's UTF message.
 */
public final class ReportClient implements Runnable
{
    public static int score;
    public static byte place;
    public static byte track;
    private static ReportClient instance;
    public Vector resultItems = new Vector();
    private boolean existing;

    public static ReportClient getInstance()
    {
        if (instance == null)
            instance = new ReportClient();
        return instance;
    }

    /**
     * Sends on a thread of its own, so the connecting page keeps drawing.
     */
    public final void sendReport(boolean existing)
    {
        this.existing = existing;
        new Thread(this).start();
    }

    public final void run()
    {
        HttpConnection connection = null;
        int command;
        try
        {
            connection = (HttpConnection) Connector.open(MIDletController.getInstance().getAppProperty("Ranking-URL"));
            connection.setRequestMethod(HttpConnection.POST);
            DataOutputStream out = connection.openDataOutputStream();
            out.writeUTF(HighScoreScreen.getNameText());
            out.writeUTF(HighScoreScreen.getTextInput());
            out.writeBoolean(existing);
            out.writeInt(score);
            out.writeByte(place);
            out.writeByte(track);
            out.close();
            DataInputStream in = connection.openDataInputStream();
            resultItems.removeAllElements();
            if (in.readBoolean())
            {
                for (int rows = in.readUnsignedByte(); rows > 0; rows--)
                {
                    resultItems.addElement(new Integer(in.readInt()));
                    resultItems.addElement(new Byte(in.readByte()));
                    resultItems.addElement(in.readUTF());
                    resultItems.addElement(String.valueOf(in.readInt()));
                }
                GameUtil.setPlayerName(HighScoreScreen.getNameText());
                command = 0;
            }
            else
            {
                resultItems.addElement(in.readUTF());
                command = -6;
            }
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            command = -8;
        }
        finally
        {
            try
            {
                if (connection != null)
                    connection.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // The game loop changes scenes under this lock, so the answer's scene is not lost.
        synchronized (MIDletController.getInstance())
        {
            if (command == 0)
                HighScoreScreen.confirm(!existing);
            else
                MIDletController.getInstance().canvas.requestScene(0, 14, command);
        }
    }
}
