package unnamed;

import multime.MultiME;

// G1's private messages as far as its files read them: the latest message id (sent with the login)
// and the count of unread messages (the map's mail icon); G1's files keep no inbox screen
public final class MessageInbox1
{
  public long channel;
  public int alertCount;

  static
  {
    MultiME.classLoaded("ab");
  }

  // <imold(im:id\035from\035label\035info)>text
  public final void receive(String message)
  {
    int start = message.indexOf("(im:");
    int end = message.indexOf('\035', start);
    if (start < 0 || end < 0)
      return;
    long id = Long.parseLong(message.substring(start + 4, end));
    if (id > this.channel)
      this.channel = id;
    this.alertCount++;
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("ab");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
