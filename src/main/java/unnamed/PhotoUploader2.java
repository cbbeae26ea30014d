/*
 * Captures a 160x120 PNG snapshot from the device camera, asks for a photo name and then a
 * network, and POSTs a packed byte payload over HTTP on a background thread. Each form sends its
 * commands to commandAction, which picks the next screen from the command label and the state
 * field; every new form replaces the one held in form. snapshot, photoName and networkIndex are
 * filled in that order, and buildPayload and run need all three. Outcomes are reported by queuing
 * messages on GameCore.pendingMessages and returning to GameCore.instance.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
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

public final class PhotoUploader2 implements CommandListener, Runnable
{
	/*
	 * state 参数 0:照相 1:为照片命名 2:选择网络
	 */
	public byte state;

	public Form form;
	public TextField nameField;
	public ChoiceGroup networkChoice;
	/**
	 * 0 sends through the gateway host taken from GameCore.hostNames; any other value connects to
	 * the configured url directly. Read by run on the upload thread.
	 */
	public int networkIndex;
	public Player player;
	public VideoControl videoControl = null;
	public byte[] snapshot;
	/**
	 * Built only while null, so a resend after a failed upload reuses the bytes from the first
	 * attempt.
	 */
	public byte[] payload;
	public String photoName;

	public final void startCamera()
	{
		try
		{
			player = Manager.createPlayer("capture://video");
			player.realize();
			videoControl = (VideoControl) player.getControl("VideoControl");
			if (videoControl != null)
			{
				form = new Form("拍照");
				Item item = (Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
				// 0x3 is Item.LAYOUT_CENTER and 0x0 is LAYOUT_DEFAULT, so the viewfinder is
				// centred.
				item.setLayout(0x00000003|0x00000000);
				form.append(item);
				Command okCommand = new Command("拍照", Command.OK, 1);
				Command btnCommand = new Command("返回", Command.BACK, 1);
				form.addCommand(okCommand);
				form.addCommand(btnCommand);
				form.setCommandListener(this);
				GameCore.setDisplayable(form);
				player.start();
			}
			videoControl.setVisible(true);
		}
		catch (Exception e)
		{
			// Any failure while creating the player or its control lands here; state is still set
			// to 0 below.
			GameCore.setDisplayable(GameCore.instance);
			GameCore.pendingMessages.addElement("<pmg>调用照像功能失败");
		}

		state = 0;
	}

	public final void commandAction(Command c, Displayable d)
	{
		String enc = "png";

		// MultiME gets the command first; when it returns true nothing here runs. Commands from a
		// displayable other than the current form are ignored.
		if (!MultiME.previewCommandAction(this, c, d) && d == form)
		{
			if ("返回".equals(c.getLabel()))
			{
				// Back on the network form returns to naming with the earlier name. From the
				// camera or naming form it closes the player and leaves.
				if (state == 2)
				{
					showNameForm("请为照片命名(4~16字)", photoName);
					return;
				}
				player.close();
				GameCore.setDisplayable(GameCore.instance);
				GameCore.noticeTimer = -1;
				return;
			}
			if ("拍照".equals(c.getLabel()))
			{
				try
				{
					// Requests "encoding=png&width=160&height=120".
					snapshot = videoControl.getSnapshot("encoding=" + enc + "&width=" + 160 + "&height=" + 120);
					showNameForm("请为照片命名(4~16字)", photoName);
					return;
				}
				catch (MediaException me)
				{
					player.close();
					GameCore.setDisplayable(GameCore.instance);
					GameCore.pendingMessages.addElement("<pmg>对不起，拍照失败");
					return;
				}
			}
			if ("确定".equals(c.getLabel()))
			{
				photoName = nameField.getString();
				// Fewer than four characters re-prompts and keeps the typed text. The upper bound
				// of 16 comes from the TextField's maximum size.
				if (photoName.length() < 4)
				{
					showNameForm("您输入的名字太短了(4~16字)！！！", photoName);
					return;
				}
				showNetworkForm("请选择网络连接", 0, false);
				return;
			}
			if ("发送".equals(c.getLabel()))
			{
				networkIndex = networkChoice.getSelectedIndex();
				// The camera is closed before sending, so a retry from the failure form works
				// without it.
				player.close();

				if (payload == null)
					buildPayload();
				if (payload != null)
				{
					// 60 marks an upload in progress; -1 clears the notice.
					GameCore.noticeTimer = 60;
					new Thread(this).start();
				}
				else
				{
					GameCore.noticeTimer = -1;
					GameCore.pendingMessages.addElement("<pmg>准备数据出现错误");
				}
				GameCore.setDisplayable(GameCore.instance);
				return;
			}
			if ("放弃".equals(c.getLabel()))
			{
				GameCore.noticeTimer = -1;
				GameCore.setDisplayable(GameCore.instance);
				return;
			}
		}
	}

	private void showNameForm(String hint, String name)
	{
		form = new Form("");
		nameField = new TextField(hint, "", 16, 0);
		if (name != null)
			nameField.setString(name);
		form.append(nameField);
		Command okCommand = new Command("确定", Command.OK, 1);
		Command btnCommand = new Command("返回", Command.BACK, 1);
		form.addCommand(okCommand);
		form.addCommand(btnCommand);
		form.setCommandListener(this);
		GameCore.setDisplayable(form);
		state = 1;
	}

	private void showNetworkForm(String hint, int select, boolean canGiveUp)
	{
		form = new Form("");

		String[] networks = { "网络A", "网络B" };

		networkChoice = new ChoiceGroup(hint, Choice.EXCLUSIVE, networks, null);
		// select sets the preselected entry. Retries pass the previous networkIndex.
		networkChoice.setSelectedIndex(0, select == 0);
		networkChoice.setSelectedIndex(1, select == 1);
		form.append(networkChoice);
		Command okCommand = new Command("发送", Command.OK, 1);
		form.addCommand(okCommand);

		// canGiveUp is true only on the retry form after a failed send. Give up there returns to
		// the game instead of going back to naming.
		if (canGiveUp)
		{
			Command btnCommand = new Command("放弃", Command.BACK, 1);
			form.addCommand(btnCommand);
		}
		else
		{
			Command btnCommand = new Command("返回", Command.BACK, 1);
			form.addCommand(btnCommand);
		}
		form.setCommandListener(this);
		GameCore.setDisplayable(form);
		state = 2;
	}

	public final void run()
	{
		String url = (String) GameCore.settings.get("photo", GameCore.tick);
		HttpConnection http = null;
		OutputStream os = null;

		String host = null;
		String file = null;

		int p;
		if ((p = url.indexOf("/", 8)) > 0)
			host = url.substring(7, p);
		else
			host = url.substring(7);

		// network A goes through the gateway proxy, with the real host in X-Online-Host
		file = "http://" + NetworkThread5.pickAddress(GameCore.hostNames, 'h') + (p > 0 ? url.substring(p) : "");

		GameCore.noticeTimer = 60;
		try
		{
			if (networkIndex == 0)
			{
				// The third argument asks for timeout exceptions.
				http = (HttpConnection) Connector.open(file, Connector.READ_WRITE, true);
				http.setRequestProperty("X-Online-Host", host);
			}
			else
			{
				http = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			}
			configureRequest(http);
			// Headers must be set before the output stream is opened.
			http.setRequestProperty("Content-Length", "" + payload.length);
			os = http.openOutputStream();
			os.write(payload);

			os.close();
			int result = http.getResponseCode();
			// Only codes 200 to 299 count as success.
			if (result < HttpConnection.HTTP_OK || result >= HttpConnection.HTTP_OK + 100)
			{
				showNetworkForm("发送失败，请重新选择网络", networkIndex, true);
			}
			else
			{
				GameCore.setDisplayable(GameCore.instance);
				GameCore.noticeTimer = -1;
				GameCore.pendingMessages.addElement("<pmg>照片发送成功");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			showNetworkForm("发送失败，请重新选择网络", networkIndex, true);
		}
		finally
		{
			// The stream was already closed after writing. Closing it again and closing the
			// connection here also covers the exception path; errors on close are ignored.
			try
			{
				if (os != null)
					os.close();
			}
			catch (Exception ignore)
			{
			}
			try
			{
				if (http != null)
					http.close();
			}
			catch (Exception ignore)
			{
			}
		}
	}

	private static void configureRequest(HttpConnection http) throws IOException
	{
		http.setRequestMethod(HttpConnection.POST);

		http.setRequestProperty("Connection", "close");
		http.setRequestProperty("Pragma", "no-cache");
		http.setRequestProperty("Content-Type", "application/octet-stream");
		http.setRequestProperty("accept", "text/plain");
	}

	private void buildPayload()
	{
		String user = (String) GameCore.settings.get("usr", GameCore.tick);
		String pass = (String) GameCore.settings.get("pwd", GameCore.tick);

		// Missing credentials leave payload null, which commandAction reports as a preparation
		// error.
		if (user != null && pass != null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				// Layout: user, byte 29, password, byte 26, photo name, byte 0, two-byte image
				// length, then the image bytes.
				baos.write(user.getBytes("UTF-8"));
				baos.write(29);

				baos.write(pass.getBytes("UTF-8"));
				baos.write(26);

				baos.write(photoName.getBytes("UTF-8"));
				baos.write(0);

				// image length, low byte first
				baos.write(snapshot.length & 0xFF);
				// A 1000-byte image writes 0xE8 then 0x03. Only the low 16 bits of the length are
				// stored.
				baos.write(snapshot.length >> 8 & 0xFF);
				baos.write(snapshot);
				payload = baos.toByteArray();
				// Applied to the whole packed buffer, header included, before it is sent.
				GameCore.decryptBytes(payload);
			}
			catch (Exception e)
			{
				// Any encoding or write failure discards the partial payload.
				payload = null;
			}
		}
		else
			payload = null;
	}

	static
	{
		// Reports this class to MultiME when the class is initialised.
		MultiME.classLoaded("nq");
	}

	/**
	 * Repeats the same MultiME report when called directly.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("nq");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
