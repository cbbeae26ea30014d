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

public final class PhotoCapture implements CommandListener, Runnable {

	public ChoiceGroup networkChoice;

	public VideoControl videoControl = null;

	public Form form;

	public Player player;

	public byte[] snapshot;

	public String photoName;

	public int networkIndex;

	public byte state;

	public byte[] payload;

	public TextField nameField;

	static {
		MultiME.classLoaded("gk");
	}

	public final void startCapture() {
		try {
			this.player = Manager.createPlayer("capture://video");
			this.player.realize();
			this.videoControl = (VideoControl) this.player
					.getControl("VideoControl");

			if (this.videoControl != null) {
				this.form = new Form("拍照");
				final Item videoItem = (Item) this.videoControl.initDisplayMode(
						0, null);
				videoItem.setLayout(3);
				this.form.append(videoItem);
				this.form.addCommand(new Command("拍照", 4, 1));
				this.form.addCommand(new Command("返回", 2, 1));
				this.form.setCommandListener(this);
				GameCanvas2.setScreen(this.form);
				this.player.start();
			}
			this.videoControl.setVisible(true);
		} catch (Exception e) {
			GameCanvas2.setScreen(GameCanvas2.instance);
			GameCanvas2.messages.addElement("<pmg>调用照像功能失败");
		}
		this.state = 0;
	}

	public final void commandAction(Command command, Displayable screen) {
		if (!MultiME.previewCommandAction(this, command, screen)) {
			if (screen == this.form) {
				if ("返回".equals(command.getLabel())) {
					if (this.state == 2) {
						showNameForm("请为照片命名(4~16字)", photoName);
					} else {
						this.player.close();
						GameCanvas2.setScreen(GameCanvas2.instance);
						GameCanvas2.notifyTimer = -1;
					}
				} else if ("拍照".equals(command.getLabel())) {
					try {
						this.snapshot = this.videoControl.getSnapshot("encoding=png&width=160&height=120");
						showNameForm("请为照片命名(4~16字)", photoName);
					} catch (MediaException e) {
						this.player.close();
						GameCanvas2.setScreen(GameCanvas2.instance);
						GameCanvas2.messages.addElement("<pmg>对不起，拍照失败");
					}
				} else if ("确定".equals(command.getLabel())) {
					photoName = this.nameField.getString();
					if (photoName.length() < 4) {
						showNameForm("您输入的名字太短了(4~16字)！！！", this.photoName);
					} else {
						showNetworkForm("请选择网络连接", 0, false);
					}
				} else if ("发送".equals(command.getLabel())) {
					this.networkIndex = this.networkChoice.getSelectedIndex();
					this.player.close();
					if (this.payload == null) {
						buildPayload();
					}
					if (this.payload != null) {
						GameCanvas2.notifyTimer = 60;
						new Thread(this).start();
					} else {
						GameCanvas2.notifyTimer = -1;
						GameCanvas2.messages.addElement("<pmg>准备数据出现错误");
					}
					GameCanvas2.setScreen(GameCanvas2.instance);
				} else if ("放弃".equals(command.getLabel())) {
					GameCanvas2.notifyTimer = -1;
					GameCanvas2.setScreen(GameCanvas2.instance);
				}
			}
		}
	}

	private void showNameForm(final String title, final String defaultText) {
		this.form = new Form("");
		this.nameField = new TextField(title, "", 16, 0);
		if (defaultText != null) {
			this.nameField.setString(defaultText);
		}
		this.form.append(this.nameField);
		this.form.addCommand(new Command("确定", 4, 1));
		this.form.addCommand(new Command("返回", 2, 1));
		this.form.setCommandListener(this);
		GameCanvas2.setScreen(this.form);
		this.state = 1;
	}

	private void showNetworkForm(final String title, final int selected, final boolean allowDiscard) {
		this.form = new Form("");

		final String[] choices = { "网络A", "网络B" };
		this.networkChoice = new ChoiceGroup(title, 1, choices, null);
		this.networkChoice.setSelectedIndex(0, selected == 0);
		this.networkChoice.setSelectedIndex(1, selected == 1);

		this.form.append(this.networkChoice);
		this.form.addCommand(new Command("发送", 4, 1));
		if (allowDiscard) {
			this.form.addCommand(new Command("放弃", 2, 1));
		} else {
			this.form.addCommand(new Command("返回", 2, 1));
		}
		this.form.setCommandListener(this);
		GameCanvas2.setScreen(this.form);
		this.state = 2;
	}

	public final void run() {
		final String photoEndpoint = (String) GameCanvas2.settings.get(
				"photo", GameCanvas2.tick);
		final String host;

		int hostEnd = photoEndpoint.indexOf("/", 8);

		if (hostEnd > 0) {
			host = photoEndpoint.substring(7, hostEnd);
		} else {
			host = photoEndpoint.substring(7);
		}
		// network A goes through the gateway proxy, naming the real host in X-Online-Host
		String targetUrl = "http://" + NetworkThread2.pickAddress(GameCanvas2.hostList, 'h')
				+ (hostEnd > 0 ? photoEndpoint.substring(hostEnd) : "");
		HttpConnection conn = null;
		OutputStream out = null;
		GameCanvas2.notifyTimer = 60;
		try {
			if (networkIndex == 0) {
				conn = (HttpConnection) Connector.open(targetUrl, 3, true);
				conn.setRequestProperty("X-Online-Host", host);
			} else {
				conn = (HttpConnection) Connector.open(photoEndpoint, 3, true);
			}
			configurePost(conn);
			conn.setRequestProperty("Content-Length", "" + this.payload.length);
			out = conn.openOutputStream();
			out.write(this.payload);
			out.close();
			final int status = conn.getResponseCode();
			if (status >= 200 && status < 300) {
				GameCanvas2.setScreen(GameCanvas2.instance);
				GameCanvas2.notifyTimer = -1;
				GameCanvas2.messages.addElement("<pmg>照片发送成功");
			} else {
				showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private static void configurePost(final HttpConnection conn) throws IOException {
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "close");
		conn.setRequestProperty("Pragma", "no-cache");
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		conn.setRequestProperty("accept", "text/plain");
	}

	private void buildPayload() {
		final String username = (String) GameCanvas2.settings.get("usr",
				GameCanvas2.tick);
		final String password = (String) GameCanvas2.settings.get("pwd",
				GameCanvas2.tick);
		if (username == null || password == null) {
			this.payload = null;
			return;
		}
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(username.getBytes("UTF-8"));
			baos.write(29);
			baos.write(password.getBytes("UTF-8"));
			baos.write(26);
			baos.write(this.photoName.getBytes("UTF-8"));
			baos.write(0);
			baos.write(this.snapshot.length & 0xFF);
			baos.write(this.snapshot.length >> 8 & 0xFF);
			baos.write(this.snapshot);
			this.payload = baos.toByteArray();
			GameCanvas2.xorDecode(this.payload);
		} catch (Exception e) {
			this.payload = null;
		}
	}

	public static void staticSuperCleaningRoutine() {
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("gk");
	}
}
