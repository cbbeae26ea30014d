/*
 * Runs a camera-to-server photo upload on MIDP forms: startCamera shows a live viewfinder, the
 * snap command grabs a 160x120 PNG, then a name form and a network-choice form follow, and Send
 * builds a byte payload and posts it from a new thread. The step field records which form is up so
 * Back can go to the right place, and screen is replaced by each new form so commandAction reacts
 * only to commands from the current one. The payload is built once and kept, so a failed send that
 * reopens the network form reuses the same bytes. Results are reported by adding messages to
 * GameCanvas.messages and switching back to GameCanvas.instance.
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

public final class PhotoUploadScreen implements CommandListener, Runnable {

    public Form screen;
    public TextField nameField;
    public ChoiceGroup networkChoice;
    public Player player;
    public VideoControl videoControl = null;
    public byte[] snapshot;
    public String photoName;
    public int networkIndex;
    /**
     * Which form is showing: 0 viewfinder, 1 name form, 2 network form; commandAction reads it
     * only to route Back from the network form to the name form.
     */
    public byte step;
    /**
     * Bytes posted by run; null until buildPayload succeeds, and still null if building fails, in
     * which case Send reports an error instead of starting a thread.
     */
    public byte[] payload;

    static {
        MultiME.classLoaded("cu");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cu");
    }

    public final void startCamera() {
        try {
            this.player = Manager.createPlayer("capture://video");
            this.player.realize();
            this.videoControl = (VideoControl) this.player.getControl("VideoControl");
            if (this.videoControl != null) {
                this.screen = new Form("拍照");
                Item videoItem;
                (videoItem = (Item) this.videoControl.initDisplayMode(0, null)).setLayout(3);
                this.screen.append(videoItem);
                // Command type 4 is OK and 2 is BACK, but commandAction matches commands by label,
                // so labels here must stay in step with the checks there.
                this.screen.addCommand(new Command("拍照", 4, 1));
                this.screen.addCommand(new Command("返回", 2, 1));
                this.screen.setCommandListener(this);
                GameCanvas.setDisplay(this.screen);
                this.player.start();
            }

            this.videoControl.setVisible(true);
        } catch (Exception e) {
            GameCanvas.setDisplay(GameCanvas.instance);
            GameCanvas.messages.addElement("<pmg>调用照像功能失败");
        }

        this.step = 0;
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (MultiME.previewCommandAction(this, command, displayable)) {
            return;
        }
        if (displayable == this.screen) {
            if ("返回".equals(command.getLabel())) {
                // From the network form, Back returns to naming with the typed name kept; from the
                // viewfinder or name form it releases the camera and goes back to the game.
                if (this.step == 2) {
                    this.showNameForm("请为照片命名(4~16字)", this.photoName);
                    return;
                }

                this.player.close();
                GameCanvas.setDisplay(GameCanvas.instance);
                GameCanvas.messageTimer = -1;
                return;
            }

            if ("拍照".equals(command.getLabel())) {
                try {
                    // Asks the camera for a PNG scaled to 160x120; a MediaException closes the
                    // player and reports failure.
                    this.snapshot = this.videoControl.getSnapshot("encoding=png&width=160&height=120");
                    this.showNameForm("请为照片命名(4~16字)", this.photoName);
                    return;
                } catch (MediaException e) {
                    this.player.close();
                    GameCanvas.setDisplay(GameCanvas.instance);
                    GameCanvas.messages.addElement("<pmg>对不起，拍照失败");
                    return;
                }
            }

            if ("确定".equals(command.getLabel())) {
                this.photoName = this.nameField.getString();
                // Only the lower bound is checked here, since the TextField's capacity of 16 caps
                // the upper end; a three-character name reopens the form with the warning title
                // and the text kept.
                if (this.photoName.length() < 4) {
                    this.showNameForm("您输入的名字太短了(4~16字)！！！", this.photoName);
                    return;
                }

                this.showNetworkForm("请选择网络连接", 0, false);
                return;
            }

            if ("发送".equals(command.getLabel())) {
                this.networkIndex = this.networkChoice.getSelectedIndex();
                // The player is closed before sending, so the camera is released whether the
                // upload later succeeds or fails.
                this.player.close();
                // Building only when payload is null means every later Send reuses the first
                // payload, even after a failed attempt.
                if (this.payload == null) {
                    this.buildPayload();
                }

                if (this.payload != null) {
                    GameCanvas.messageTimer = 60;
                    new Thread(this).start();
                } else {
                    GameCanvas.messageTimer = -1;
                    GameCanvas.messages.addElement("<pmg>准备数据出现错误");
                }

                GameCanvas.setDisplay(GameCanvas.instance);
            } else if ("放弃".equals(command.getLabel())) {
                GameCanvas.messageTimer = -1;
                GameCanvas.setDisplay(GameCanvas.instance);
            }
        }
    }

    private void showNameForm(String title, String defaultValue) {
        this.screen = new Form("");
        // Constraint 0 is ANY and 16 is the maximum size, matching the 4~16 range in the prompts.
        this.nameField = new TextField(title, "", 16, 0);
        if (defaultValue != null) {
            this.nameField.setString(defaultValue);
        }

        this.screen.append(this.nameField);
        this.screen.addCommand(new Command("确定", 4, 1));
        this.screen.addCommand(new Command("返回", 2, 1));
        this.screen.setCommandListener(this);
        GameCanvas.setDisplay(this.screen);
        this.step = 1;
    }

    private void showNetworkForm(String title, int selectedIndex, boolean discardEnabled) {
        this.screen = new Form("");
        String[] labels = new String[]{"网络A", "网络B"};
        // Type 1 is EXCLUSIVE; the two calls below select the entry matching selectedIndex, so a
        // retry shows the network that just failed.
        this.networkChoice = new ChoiceGroup(title, 1, labels, null);
        this.networkChoice.setSelectedIndex(0, selectedIndex == 0);
        this.networkChoice.setSelectedIndex(1, selectedIndex == 1);
        this.screen.append(this.networkChoice);
        this.screen.addCommand(new Command("发送", 4, 1));
        // The retry form offers Discard, which returns to the game, while the first showing offers
        // Back to the name form.
        if (discardEnabled) {
            this.screen.addCommand(new Command("放弃", 2, 1));
        } else {
            this.screen.addCommand(new Command("返回", 2, 1));
        }

        this.screen.setCommandListener(this);
        GameCanvas.setDisplay(this.screen);
        this.step = 2;
    }

    public final void run() {
        String photoUrl = (String) GameCanvas.settings.get("photo", GameCanvas.frameCounter);
        String domain = null;
        int separator;
        if ((separator = photoUrl.indexOf("/", 8)) > 0) {
            domain = photoUrl.substring(7, separator);
        } else {
            domain = photoUrl.substring(7);
        }

        // first network choice goes through the WAP gateway, naming the real host in X-Online-Host
        String out = "http://" + NetworkThread.pickAddress(GameCanvas.replyItems, 'h') + (separator > 0 ? photoUrl.substring(separator) : "");
        OutputStream outputStream = null;
        HttpConnection httpConnection = null;
        GameCanvas.messageTimer = 60;

        try {
            if (this.networkIndex == 0) {
                httpConnection = (HttpConnection) Connector.open(out, Connector.READ_WRITE, true);
                httpConnection.setRequestProperty("X-Online-Host", domain);
            } else {
                httpConnection = (HttpConnection) Connector.open(photoUrl, Connector.READ_WRITE, true);
            }

            configureRequest(httpConnection);
            // Content-Length is set from the payload so the body goes out with a known size.
            httpConnection.setRequestProperty("Content-Length", "" + this.payload.length);
            outputStream = httpConnection.openOutputStream();
            outputStream.write(this.payload);
            outputStream.close();
            int responseCode;
            // Any status outside 200-299 reopens the network form with Discard, keeping the chosen
            // network selected.
            if ((responseCode = httpConnection.getResponseCode()) < 200 || responseCode >= 300) {
                this.showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
                return;
            }

            GameCanvas.setDisplay(GameCanvas.instance);
            GameCanvas.messageTimer = -1;
            GameCanvas.messages.addElement("<pmg>照片发送成功");
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions take the same retry path as a bad status code.
            this.showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
        } finally {
            // Stream and connection are closed in separate blocks so a failure closing one still
            // lets the other close; the stream is usually already closed after a successful write.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ignored) {
            }

            try {
                if (httpConnection != null) {
                    httpConnection.close();
                }
            } catch (Exception ignored) {
            }

        }

    }

    private static void configureRequest(HttpConnection connection) throws IOException {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("accept", "text/plain");
    }

    // layout: user 0x1D password 0x1A name 0x00, image length (low byte, high byte), image bytes
    private void buildPayload() {
        String username = (String) GameCanvas.settings.get("usr", GameCanvas.frameCounter);
        String p = (String) GameCanvas.settings.get("pwd", GameCanvas.frameCounter);
        // Without stored usr and pwd settings there is nothing to build, and payload stays null.
        if (username != null && p != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            try {
                byteArrayOutputStream.write(username.getBytes("UTF-8"));
                byteArrayOutputStream.write(29);
                byteArrayOutputStream.write(p.getBytes("UTF-8"));
                byteArrayOutputStream.write(26);
                byteArrayOutputStream.write(this.photoName.getBytes("UTF-8"));
                byteArrayOutputStream.write(0);
                // Length in two bytes, low first: a 5000-byte image (0x1388) writes 0x88 then
                // 0x13; only the low 16 bits are kept.
                byteArrayOutputStream.write(this.snapshot.length & 255);
                byteArrayOutputStream.write(this.snapshot.length >> 8 & 255);
                byteArrayOutputStream.write(this.snapshot);
                this.payload = byteArrayOutputStream.toByteArray();
                // The finished array is passed to GameCanvas.decodeBytes before run sends it.
                GameCanvas.decodeBytes(this.payload);
            } catch (Exception e) {
                // Any encoding or write failure leaves payload null, so Send shows the
                // data-preparation error.
                this.payload = null;
            }

        } else {
            this.payload = null;
        }
    }

    /**
     * Empty body: calling it has no effect.
     */
    public static void staticSuperCleaningRoutine() {
    }
}
