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

public final class PhotoUploader implements CommandListener, Runnable
{
    public Form form;
    public TextField nameField;
    public ChoiceGroup networkChoice;

    public Player player;
    public VideoControl videoControl = null;
    public byte[] snapshot;
    public String photoName;
    public int networkIndex;
    public byte state;
    public byte[] payload;

    static
    {
        MultiME.classLoaded("ka");
    }

    public final void startCamera()
    {
        try
        {
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl)player.getControl("VideoControl");
            if (videoControl != null)
            {
                form = new Form("\u62CD\u7167");
                final Item item;
                (item = (Item)videoControl.initDisplayMode(0, null)).setLayout(3);
                form.append(item);
                form.addCommand(new Command("\u62CD\u7167", 4, 1));
                form.addCommand(new Command("\u8FD4\u56DE", 2, 1));
                form.setCommandListener(this);
                MainCanvas2.showDisplayable(form);
                player.start();
            }
            videoControl.setVisible(true);
        }
        catch (Exception ex) { MainCanvas2.showDisplayable(MainCanvas2.instance); MainCanvas2.messageQueue.addElement("<pmg>\u8c03\u7528\u7167\u50cf\u529f\u80fd\u5931\u8d25"); }
        state = (byte)0;
    }

    public final void commandAction(final Command command, final Displayable displayable)
    {
        if (!MultiME.previewCommandAction(this, command, displayable) && displayable == form)
        {
            if ("\u8fd4\u56de".equals(command.getLabel()))
            {
                if (state == 2) { showNameForm("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)", this.photoName); return; }
                this.player.close();
                MainCanvas2.showDisplayable(MainCanvas2.instance);
                MainCanvas2.messageTimer = -1;
                return;
            }
            if ("\u62CD\u7167".equals(command.getLabel()))
            {
                try
                {
                    this.snapshot = this.videoControl.getSnapshot("encoding=png&width=160&height=120");
                    showNameForm("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)", this.photoName);
                }
                catch (MediaException ex)
                {
                    this.player.close();
                    MainCanvas2.showDisplayable(MainCanvas2.instance);
                    MainCanvas2.messageQueue.addElement("<pmg>\u5BF9\u4E0D\u8D77\uFF0C\u62CD\u7167\u5931\u8D25");
                    return;
                }
                return;
            }
            if ("\u786E\u5B9A".equals(command.getLabel()))
            {
                this.photoName = this.nameField.getString();
                if (this.photoName.length() < 4) { showNameForm("\u60a8\u8f93\u5165\u7684\u540d\u5b57\u592a\u77ed\u4e86(4~16\u5b57)\uFF01\uFF01\uFF01", this.photoName); return; }
                showNetworkForm("\u8bf7\u9009\u62e9\u7f51\u7edc\u8fde\u63a5", 0, false);
                return;
            }
            if ("\u53d1\u9001".equals(command.getLabel()))
            {
                this.networkIndex = this.networkChoice.getSelectedIndex();
                this.player.close();
                if (this.payload == null) { this.buildPayload(); }
                if (this.payload != null)
                { MainCanvas2.messageTimer = 0x3C; new Thread(this).start(); }
                else
                { MainCanvas2.messageTimer = -1; MainCanvas2.messageQueue.addElement("<pmg>\u51c6\u5907\u6570\u636e\u51fa\u73b0\u9519\u8bef"); }
                MainCanvas2.showDisplayable(MainCanvas2.instance);
                return;
            }
            if ("\u653e\u5f03".equals(command.getLabel())) { MainCanvas2.messageTimer = -1; MainCanvas2.showDisplayable(MainCanvas2.instance); }
        }
    }

    private void showNameForm(final String s, final String s2)
    {
        form = new Form("");
        nameField = new TextField(s, "", 16, 0);
        if (s2 != null) { nameField.setString(s2); }
        form.append(nameField);
        form.addCommand(new Command("\u786E\u5B9A", 4, 1));
        form.addCommand(new Command("\u8FD4\u56DE", 2, 1));
        form.setCommandListener(this);
        MainCanvas2.showDisplayable(form);
        state = 1;
    }

    private void showNetworkForm(final String s, final int n, final boolean b)
    {
        form = new Form("");
        final String[] array = { "\u7f51\u7edcA", "\u7f51\u7edcB" };
        networkChoice = new ChoiceGroup(s, 1, array, null);
        networkChoice.setSelectedIndex(0, n == 0);
        networkChoice.setSelectedIndex(1, n == 1);
        form.append(networkChoice);
        form.addCommand(new Command("\u53d1\u9001", 4, 1));
        if (b) { form.addCommand(new Command("\u653E\u5f03", 2, 1)); } else { form.addCommand(new Command("\u8FD4\u56DE", 2, 1)); }
        form.setCommandListener(this);
        MainCanvas2.showDisplayable(form);
        state = 2;
    }

    public final void run()
    {
        final String s;
        final String substring2;
        final int lastIndex;
        if ((lastIndex = (s = (String)MainCanvas2.settings.get("photo", MainCanvas2.tick)).indexOf("/", 8)) > 0)
        {
            substring2 = s.substring(7, lastIndex);
        }
        else
        {
            substring2 = s.substring(7);
        }
        final String string;
        StringBuffer sb = new StringBuffer();
        sb.append("http://")
            .append(NetThread.pickAddress(MainCanvas2.hostUrls, 'h'))
            .append(lastIndex > 0 ? s.substring(lastIndex) : "");
        string = sb.toString();
        HttpConnection httpConnection = null;
        OutputStream openOutputStream = null;
        MainCanvas2.messageTimer = 0x3C;
        try
        {
            if (this.networkIndex == 0)
            {
                // Go through the gateway proxy, passing the real host in X-Online-Host
                (httpConnection = (HttpConnection)Connector.open(string, 3, true)).setRequestProperty("X-Online-Host", substring2);
            }
            else
            {
                httpConnection = (HttpConnection)Connector.open(s, 3, true);
            }
            PhotoUploader.configureConnection(httpConnection);
            httpConnection.setRequestProperty("Content-Length", new StringBuffer().append("").append(this.payload.length).toString());
            (openOutputStream = httpConnection.openOutputStream()).write(this.payload);
            openOutputStream.close();
            final int responseCode;
            if ((responseCode = httpConnection.getResponseCode()) >= 200 && responseCode < 300)
            {
                MainCanvas2.showDisplayable(MainCanvas2.instance);
                MainCanvas2.messageTimer = -1;
                MainCanvas2.messageQueue.addElement("<pmg>\u7167\u7247\u53d1\u9001\u6210\u529f");
                return;
            }
            showNetworkForm("\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7f51\u7edc", this.networkIndex, true);
            return;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            showNetworkForm("\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7f51\u7edc", this.networkIndex, true);
            return;
        }
        finally
        {
            try
            {
                if (openOutputStream != null)
                {
                    openOutputStream.close();
                }
            }
            catch (Exception ex2)
            {
            }
            try
            {
                if (httpConnection != null)
                {
                    httpConnection.close();
                }
            }
            catch (Exception ex3)
            {
            }
        }
    }

    private static void configureConnection(final HttpConnection httpConnection) throws IOException
    {
        httpConnection.setRequestMethod("POST");
        httpConnection.setRequestProperty("Connection", "close");
        httpConnection.setRequestProperty("Pragma", "no-cache");
        httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
        httpConnection.setRequestProperty("accept", "text/plain");
    }

    // Layout: user, 0x1D, password, 0x1A, photo name, 0x00, image length (2 bytes, low first), image
    private void buildPayload()
    {
        final String s = (String)MainCanvas2.settings.get("usr", MainCanvas2.tick);
        final String s2 = (String)MainCanvas2.settings.get("pwd", MainCanvas2.tick);
        if (s == null || s2 == null) { this.payload = null; return; }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try
        {
            byteArrayOutputStream.write(s.getBytes("UTF-8"));
            byteArrayOutputStream.write(29);
            byteArrayOutputStream.write(s2.getBytes("UTF-8"));
            byteArrayOutputStream.write(26);
            byteArrayOutputStream.write(this.photoName.getBytes("UTF-8"));
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(this.snapshot.length & 0xFF);
            byteArrayOutputStream.write(this.snapshot.length >> 8 & 0xFF);
            byteArrayOutputStream.write(this.snapshot);
            MainCanvas2.xorDecodeBytes(this.payload = byteArrayOutputStream.toByteArray());
        }
        catch (Exception ex) { this.payload = null; }
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ka");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
