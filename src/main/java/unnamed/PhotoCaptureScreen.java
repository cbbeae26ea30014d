/*
 * Captures a camera photo, asks for a name and a network, and uploads the photo by HTTP POST.
 * startCamera opens a capture player and shows a viewfinder form. commandAction then steps through
 * a sequence of forms, tracking the current step in screenState; showNameForm and showNetworkForm
 * each replace the shared form field. The send command builds payload from stored credentials, the
 * name and the PNG snapshot, then starts a thread whose run method posts it and either returns to
 * the game canvas or reopens the network form for a retry.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import multime.MultiME;

public final class PhotoCaptureScreen
    implements CommandListener, Runnable
{

    public PhotoCaptureScreen()
    {
        videoControl = null;
    }

    public void startCamera()
    {
        try
        {
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl)player.getControl("VideoControl");
            if (videoControl != null)
            {
                form = new Form("\u62CD\u7167");
                // Mode 0 is USE_GUI_PRIMITIVE, so the result is an Item that can be appended to a
                // Form; layout 3 centres it.
                Item videoItem = (Item)videoControl.initDisplayMode(0, null);
                videoItem.setLayout(3);
                form.append(videoItem);
                form.addCommand(new Command("\u62CD\u7167", 4, 1));
                form.addCommand(new Command("\u8FD4\u56DE", 2, 1));
                form.setCommandListener(this);
                GameCanvas3.showDisplayable(form);
                player.start();
            }
            videoControl.setVisible(true);
        }
        catch(Exception e)
        {
            GameCanvas3.showDisplayable(GameCanvas3.instance);
            GameCanvas3.pendingMessages.addElement("<pmg>\u8C03\u7528\u7167\u50CF\u529F\u80FD\u5931\u8D25");
        }
        screenState = 0;
    }

    /**
     * MultiME gets the first chance at every command, and a true return consumes it. Commands are
     * told apart by label rather than by Command object, because each form builds new Command
     * instances.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if(MultiME.previewCommandAction(this, command, displayable))
            return;
        if(displayable==form)
            if("\u8fd4\u56de".equals(command.getLabel()))
            {
                // screenState 2 means the network form is up, so BACK returns to the name step
                // with the typed name kept. From the viewfinder (0) or the name form (1), BACK
                // closes the camera and returns to the game canvas.
                if(screenState==2)
                {
                    showNameForm("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)", photoName);
                } else
                {
                    if(player!=null)
                        player.close();
                    GameCanvas3.showDisplayable(GameCanvas3.instance);
                    GameCanvas3.messageTimer = -1;
                }
            } else
            if("\u62CD\u7167".equals(command.getLabel()))
            {
                try
                {
                    // The snapshot is requested as a 160 by 120 PNG; on MediaException the player
                    // is closed and a message is queued.
                    snapshot = videoControl.getSnapshot("encoding=png&width=160&height=120");
                    showNameForm("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)", photoName);
                }
                catch(MediaException mediaexception)
                {
                    player.close();
                    GameCanvas3.showDisplayable(GameCanvas3.instance);
                    GameCanvas3.pendingMessages.addElement("<pmg>\u5BF9\u4E0D\u8D77\uFF0C\u62CD\u7167\u5931\u8D25");
                }
            } else
            if("确定".equals(command.getLabel()))
            {
                photoName = nameField.getString();
                // Only the minimum of 4 characters is checked here; the text field's maximum size
                // of 16 caps the upper end.
                if(photoName.length() < 4)
                {
                    showNameForm("\u60a8\u8f93\u5165\u7684\u540d\u5b57\u592a\u77ed\u4e86(4~16\u5b57)\uff01\uff01\uff01", photoName);
                } else
                {
                    showNetworkForm("\u8bf7\u9009\u62e9\u7f51\u7edc\u8fde\u63a5", 0, false);
                }
            } else
            if("\u53d1\u9001".equals(command.getLabel()))
            {
                // The chosen index (0 or 1) is kept for run and for preselecting the retry form.
                networkIndex = networkChoice.getSelectedIndex();
                player.close();
                // payload is built only once, so a retry after a failed send reuses the same
                // bytes. If buildPayload leaves it null, no thread starts and an error message is
                // queued instead.
                if(payload==null)
                    buildPayload();
                if(payload!=null)
                {
                    GameCanvas3.messageTimer = 60;
                    (new Thread(this)).start();
                } else
                {
                    GameCanvas3.messageTimer = -1;
                    GameCanvas3.pendingMessages.addElement("<pmg>\u51C6\u5907\u6570\u636E\u51FA\u73B0\u9519\u8BEF");
                }
                GameCanvas3.showDisplayable(GameCanvas3.instance);
            } else
            if("\u653e\u5f03".equals(command.getLabel()))
            {
                GameCanvas3.messageTimer = -1;
                GameCanvas3.showDisplayable(GameCanvas3.instance);
            }
    }

    /**
     * Replaces form with a single text field of at most 16 characters (constraint 0, any text),
     * prefilled with defaultValue when that is not null, plus OK and BACK commands, and moves
     * screenState to 1.
     */
    private void showNameForm(String title, String defaultValue)
    {
        form = new Form("");
        nameField = new TextField(title, "", 16, 0);
        if(defaultValue!=null)
            nameField.setString(defaultValue);
        form.append(nameField);
        form.addCommand(new Command("\u786e\u5b9a", 4, 1));
        form.addCommand(new Command("\u8fd4\u56de", 2, 1));
        form.setCommandListener(this);
        GameCanvas3.showDisplayable(form);
        screenState = 1;
    }

    /**
     * Builds an exclusive choice (type 1) of two networks with selectedIndex preselected, so 1
     * selects the second entry. showCancel swaps the BACK label for the give-up label, which
     * returns straight to the game canvas instead of to the name form. Sets screenState to 2.
     */
    private void showNetworkForm(String message, int selectedIndex, boolean showCancel)
    {
        form = new Form("");
        String choices[] = {
            "\u7f51\u7edcA", "\u7f51\u7edcB"
        };
        networkChoice = new ChoiceGroup(message, 1, choices, null);
        networkChoice.setSelectedIndex(0, selectedIndex == 0);
        networkChoice.setSelectedIndex(1, selectedIndex == 1);
        form.append(networkChoice);
        form.addCommand(new Command("\u53d1\u9001", 4, 1));
        if(showCancel)
            form.addCommand(new Command("\u653e\u5f03", 2, 1));
        else
            form.addCommand(new Command("\u8fd4\u56de", 2, 1));
        form.setCommandListener(this);
        GameCanvas3.showDisplayable(form);
        screenState = 2;
    }

    /**
     * Runs on the thread started by the send command and needs payload to be non-null and
     * networkIndex to be set.
     */
    public void run()
    {
        String photoUrl = (String)GameCanvas3.settings.get("photo", GameCanvas3.tick);
        int hostStart = photoUrl.indexOf("/", 8);
        String host;
        if(hostStart>0) host = photoUrl.substring(7, hostStart); else host = photoUrl.substring(7);
        String path = hostStart > 0 ? photoUrl.substring(hostStart) : "";
        // first network goes through the gateway, with the real host in X-Online-Host
        String url = "http://" + NetworkThread3.pickAddress(GameCanvas3.hostNames, 'h') + path;
        HttpConnection connection = null;
        OutputStream outputStream = null;
        GameCanvas3.messageTimer = 60;
        try
        {
            if(networkIndex==0)
            {
                // Mode 3 is READ_WRITE, and the true flag asks for timeout exceptions; writing the
                // body and reading the response code need both directions.
                connection = (HttpConnection)Connector.open(url, 3, true);
                connection.setRequestProperty("X-Online-Host", host);
            } else
            {
                connection = (HttpConnection)Connector.open(photoUrl, 3, true);
            }
            configureConnection(connection);
            connection.setRequestProperty("Content-Length", "" + payload.length);
            outputStream = connection.openOutputStream();
            outputStream.write(payload);
            outputStream.close();
            // Any 2xx code counts as success. Other codes and any exception reopen the network
            // form with the last choice preselected and the give-up command shown.
            int responseCode = connection.getResponseCode();
            if(responseCode>=200 && responseCode<300)
            {
                GameCanvas3.showDisplayable(GameCanvas3.instance);
                GameCanvas3.messageTimer = -1;
                GameCanvas3.pendingMessages.addElement("<pmg>\u7167\u7247\u53D1\u9001\u6210\u529f");
            } else
            {
                showNetworkForm("\u53D1\u9001\u5931\u8D25\uFF0C\u8BF7\u91CD\u65B0\u9009\u62E9\u7F51\u7EDC", networkIndex, true);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            showNetworkForm("\u53D1\u9001\u5931\u8D25\uFF0C\u8BF7\u91CD\u65B0\u9009\u62E9\u7F51\u7EDC", networkIndex, true);
        }
        finally
        {
            // The stream and the connection are each closed in their own try, so a failure closing
            // one does not skip the other.
            try
            {
                if(outputStream!=null)
                    outputStream.close();
            }
            catch(Exception exception)
            {
            }
            try
            {
                if(connection!=null)
                    connection.close();
            }
            catch(Exception exception)
            {
            }
        }
    }

    /**
     * Sets the POST method and headers shared by both network routes; run calls it after opening
     * and before setting Content-Length and writing the body.
     */
    private static void configureConnection(HttpConnection connection)
        throws IOException
    {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("accept", "text/plain");
    }

    /**
     * Layout: user id, byte 29, password, byte 26, photo name, byte 0, snapshot length in two
     * bytes, then the snapshot, with strings in UTF-8. The finished array is passed to
     * GameCanvas3.decryptBytes before run sends it.
     */
    private void buildPayload()
    {
        String userId = (String)GameCanvas3.settings.get("usr", GameCanvas3.tick);
        String userPwd = (String)GameCanvas3.settings.get("pwd", GameCanvas3.tick);
        // Missing credentials leave payload null, which the send command reports as an error.
        if(userId == null || userPwd == null)
        {
            payload = null;
            return;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            bos.write(userId.getBytes("UTF-8"));
            bos.write(29);
            bos.write(userPwd.getBytes("UTF-8"));
            bos.write(26);
            bos.write(photoName.getBytes("UTF-8"));
            bos.write(0);
            // The length is written low byte first and only its low 16 bits are kept: a 1000-byte
            // snapshot gives 0xE8 then 0x03.
            bos.write(snapshot.length & 0xff);
            bos.write(snapshot.length >> 8 & 0xff);
            bos.write(snapshot);
            payload = bos.toByteArray();
            GameCanvas3.decryptBytes(payload);
        }
        catch(Exception exception)
        {
            payload = null;
        }
    }

    public Form form;
    public TextField nameField;
    public ChoiceGroup networkChoice;
    public Player player;
    public VideoControl videoControl;
    /**
     * PNG bytes from the last capture, read by buildPayload.
     */
    public byte snapshot[];
    public String photoName;
    public int networkIndex;
    /**
     * Current step: 0 is the viewfinder, 1 the name form, 2 the network form.
     */
    public byte screenState;
    /**
     * Built once by buildPayload and reused by retries; null when it could not be built.
     */
    public byte payload[];

    /**
     * Reports the loading of this class to MultiME under the name "if"; staticClinitSuperClone
     * repeats the same call.
     */
    static
    {
        MultiME.classLoaded("if");
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("if");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
