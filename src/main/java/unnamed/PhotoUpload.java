/*
 * Takes a photo with the MMAPI camera and uploads it by HTTP POST together with the stored login.
 * startCamera shows a live view; the snapshot command saves a 160x120 PNG and opens a naming form,
 * OK checks the name and opens a two-way network choice, and send builds the payload and starts
 * run on a new thread. state records which of the three screens is up, so back from the network
 * screen reopens the naming form while back elsewhere closes the player. A failed upload reopens
 * the network screen with the last choice kept and an abandon command in place of back.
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

public final class PhotoUpload implements CommandListener, Runnable {
    public VideoControl videoControl = null;
    public Player player;
    public Form form;
    public TextField nameField;
    /**
     * PNG bytes from the last successful snapshot, written into the payload after the name.
     */
    public byte[] snapshot;
    public String photoName;
    public ChoiceGroup networkChoice;
    // 0 = camera view, 1 = naming form, 2 = network choice
    public byte state;
    /**
     * Built on the first send and reused by later retries, so a failed upload resends the same
     * bytes.
     */
    public byte[] payload;
    /**
     * Index chosen in the network ChoiceGroup: 0 connects through the gateway address with
     * X-Online-Host, 1 connects to the photo URL directly.
     */
    public int networkIndex;

    static {
        MultiME.classLoaded("rg");
    }

    public final void startCamera() {
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            if (this.videoControl != null) {
                this.form = new Form("拍照");
                Item viewItem;
                (viewItem = (Item) this.videoControl.initDisplayMode(0, (Object) null)).setLayout(3);
                this.form.append(viewItem);
                this.form.addCommand(new Command("拍照", 4, 1));
                this.form.addCommand(new Command("返回", 2, 1));
                this.form.setCommandListener(this);
                MainCanvas5.showDisplayable(this.form);
                player.start();
            }
            this.videoControl.setVisible(true);
        } catch (Exception ex) {
            // Any exception from creating, realizing or starting the player lands here and returns
            // to the main canvas with a notice queued.
            MainCanvas5.showDisplayable(MainCanvas5.instance);
            MainCanvas5.messageQueue.addElement("<pmg>调用照像功能失败");
        }
        this.state = 0;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (!MultiME.previewCommandAction(this, command, displayable) && displayable == this.form) {
            if ("返回".equals(command.getLabel())) {
                // From the network screen, back keeps the camera closed state untouched and shows
                // the naming form again with the name already typed.
                if (this.state == 2) {
                    this.showNameForm("请为照片命名(4~16字)", this.photoName);
                } else {
                    this.player.close();
                    MainCanvas5.showDisplayable(MainCanvas5.instance);
                    MainCanvas5.messageTimer = -1;
                }
            } else if ("拍照".equals(command.getLabel())) {
                try {
                    // The snapshot is requested as a 160x120 PNG; a MediaException closes the
                    // player and abandons the capture.
                    this.snapshot = this.videoControl
                            .getSnapshot("encoding=png&width=160&height=120");
                    this.showNameForm("请为照片命名(4~16字)", this.photoName);
                } catch (MediaException ex) {
                    this.player.close();
                    MainCanvas5.showDisplayable(MainCanvas5.instance);
                    MainCanvas5.messageQueue.addElement("<pmg>对不起，拍照失败");
                    return;
                }
            } else if ("确定".equals(command.getLabel())) {
                this.photoName = this.nameField.getString();
                // Names shorter than four characters re-prompt with the typed text kept; the
                // field's capacity of 16 caps the other end.
                if (this.photoName.length() < 4) {
                    this.showNameForm("您输入的名字太短了(4~16字)！！！", this.photoName);
                } else {
                    this.showNetworkForm("请选择网络连接", 0, false);
                }
            } else if ("发送".equals(command.getLabel())) {
                this.networkIndex = this.networkChoice.getSelectedIndex();
                this.player.close();
                // The player is closed before the upload thread starts, and a missing user or
                // password leaves payload null, which reports an error here.
                if (this.payload == null) {
                    this.buildPayload();
                }

                if (this.payload != null) {
                    // messageTimer is set to 60 while the upload runs; every exit path that ends
                    // the upload or the flow sets it to -1.
                    MainCanvas5.messageTimer = 60;
                    (new Thread(this)).start();
                } else {
                    MainCanvas5.messageTimer = -1;
                    MainCanvas5.messageQueue.addElement("<pmg>准备数据出现错误");
                }

                MainCanvas5.showDisplayable(MainCanvas5.instance);
            } else if ("放弃".equals(command.getLabel())) {
                MainCanvas5.messageTimer = -1;
                MainCanvas5.showDisplayable(MainCanvas5.instance);
            }
        }
    }

    private void showNameForm(String label, String text) {
        this.form = new Form("");
        this.nameField = new TextField(label, "", 16, 0);
        if (text != null) {
            this.nameField.setString(text);
        }

        this.form.append(this.nameField);
        this.form.addCommand(new Command("确定", 4, 1));
        this.form.addCommand(new Command("返回", 2, 1));
        this.form.setCommandListener(this);
        MainCanvas5.showDisplayable(this.form);
        this.state = 1;
    }

    private void showNetworkForm(String label, int selected, boolean retry) {
        this.form = new Form("");
        String[] networks = new String[]{"网络A", "网络B"};
        // Choice type 1 is ChoiceGroup.EXCLUSIVE, and selected restores the last choice when the
        // screen is shown again after a failure.
        this.networkChoice = new ChoiceGroup(label, 1, networks, null);
        this.networkChoice.setSelectedIndex(0, selected == 0);
        this.networkChoice.setSelectedIndex(1, selected == 1);
        this.form.append(this.networkChoice);
        this.form.addCommand(new Command("发送", 4, 1));
        // After a failed upload the back command becomes an abandon command, which returns to the
        // main canvas instead of the naming form.
        if (retry) {
            this.form.addCommand(new Command("放弃", 2, 1));
        } else {
            this.form.addCommand(new Command("返回", 2, 1));
        }
        this.form.setCommandListener(this);
        MainCanvas5.showDisplayable(this.form);
        this.state = 2;
    }

    public final void run() {
        String url = (String) MainCanvas5.settings.get("photo", MainCanvas5.frameCount);
        String host;
        int slash;
        if ((slash = url.indexOf("/", 8)) > 0)
        {
            host = url.substring(7, slash);
        }
        else
        {
            host = url.substring(7);
        }

        int responseCode;
        String proxyUrl = "http://" + NetworkThread7.pickAddress(MainCanvas5.hintNames, 'h') + (slash > 0 ? url.substring(slash) : "");
        HttpConnection connection = null;
        OutputStream output = null;
        MainCanvas5.messageTimer = 60;

        try {
            try {
                // network 0 goes through the gateway of the settings (newproxy h) with the real host in X-Online-Host
                if (this.networkIndex == 0) {
                    // Mode 3 is Connector.READ_WRITE and the true flag asks for timeout
                    // exceptions.
                    connection = (HttpConnection) Connector.open(proxyUrl, 3, true);
                    connection.setRequestProperty("X-Online-Host", host);
                } else {
                    connection = (HttpConnection) Connector.open(url, 3, true);
                }

                setUploadHeaders(connection);
                // Content-Length is set from the payload size before the body is written.
                connection.setRequestProperty("Content-Length", "" + this.payload.length);
                output = connection.openOutputStream();
                output.write(this.payload);
                output.close();
                // Any 2xx status counts as success; other statuses and all exceptions reopen the
                // network screen with retry enabled.
                if ((responseCode = connection.getResponseCode()) >= 200 && responseCode < 300) {
                    MainCanvas5.showDisplayable(MainCanvas5.instance);
                    MainCanvas5.messageTimer = -1;
                    MainCanvas5.messageQueue.addElement("<pmg>照片发送成功");
                } else {
                    this.showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                this.showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
            }
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception ignored) {
            }

            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ignored) {
            }

        }

    }

    private static void setUploadHeaders(HttpConnection connection) throws IOException {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("accept", "text/plain");
    }

    private void buildPayload() {
        String user = (String) MainCanvas5.settings.get("usr", MainCanvas5.frameCount);
        String password = (String) MainCanvas5.settings.get("pwd", MainCanvas5.frameCount);
        // Without both a stored user and password no payload is built and payload stays null.
        if (user != null && password != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            try {
                // user 0x1D password 0x1A name 0x00, image length (two bytes, low first), image
                buffer.write(user.getBytes("UTF-8"));
                buffer.write(29);
                buffer.write(password.getBytes("UTF-8"));
                buffer.write(26);
                buffer.write(this.photoName.getBytes("UTF-8"));
                buffer.write(0);
                // The image length takes two bytes, low byte first, so a 1000-byte snapshot writes
                // 0xE8 then 0x03.
                buffer.write(this.snapshot.length & 255);
                buffer.write(this.snapshot.length >> 8 & 255);
                buffer.write(this.snapshot);
                this.payload = buffer.toByteArray();
                // The assembled array is passed to MainCanvas5.xorChainInPlace before upload, and
                // run sends whatever bytes payload holds afterwards.
                MainCanvas5.xorChainInPlace(this.payload);
            } catch (Exception ex) {
                this.payload = null;
            }

        } else {
            this.payload = null;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("rg");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
