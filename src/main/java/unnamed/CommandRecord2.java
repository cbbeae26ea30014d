package unnamed;

import multime.MultiME;

public final class CommandRecord2
{
    public char type;
    public int endTime;
    public int primary;
    public int secondary;
    public int delay;
    public int offsetX;
    public int offsetY;
    public int startFrame;
    public int repeat;
    public String textLabel;
    public String imageName;
    public String text;
    public String extra;
    public int speedX;
    public int speedY;

    static
    {
        MultiME.classLoaded("kb");
    }

    public CommandRecord2()
    {
        speedX = -1;
        speedY = -1;
    }

    public final void parse(final String s, final int duration)
    {
        this.type = s.charAt(6);
        TextUtil2.setSource(s, 8, ",");
        this.endTime = duration + Integer.parseInt(TextUtil2.nextToken()) + 10;
        if (this.type == '0')
        {
            this.primary = Integer.parseInt(TextUtil2.nextToken());
            this.textLabel = TextUtil2.nextToken();
            this.imageName = TextUtil2.nextToken();
            this.text = TextUtil2.nextToken();
            final String nextToken = TextUtil2.nextToken();
            final String nextToken2 = TextUtil2.nextToken();
            final String nextToken3 = TextUtil2.nextToken();
            if (nextToken != null && nextToken.length() > 0) { this.speedX = Integer.parseInt(nextToken); }
            if (nextToken2 != null && nextToken2.length() > 0) { this.speedY = Integer.parseInt(nextToken2); }
            if (nextToken3 != null && nextToken3.length() > 0) { this.delay = Integer.parseInt(nextToken3); }
        }
        else if (this.type == '1')
        {
            this.primary = Integer.parseInt(TextUtil2.nextToken());
            this.secondary = Integer.parseInt(TextUtil2.nextToken());
            this.text = TextUtil2.nextToken();
        }
        else if (this.type == '2')
        {
            this.primary = Integer.parseInt(TextUtil2.nextToken());
            final String nextToken4 = TextUtil2.nextToken();
            final String nextToken5 = TextUtil2.nextToken();
            final String nextToken6 = TextUtil2.nextToken();
            if (nextToken4 != null && nextToken4.length() > 0) { this.speedX = Integer.parseInt(nextToken4); }
            if (nextToken5 != null && nextToken5.length() > 0) { this.speedY = Integer.parseInt(nextToken5); }
            if (nextToken6 != null && nextToken6.length() > 0) { this.delay = Integer.parseInt(nextToken6); }
            this.textLabel = TextUtil2.nextToken();
            this.imageName = TextUtil2.nextToken();
            this.text = TextUtil2.nextToken();
        }
        else if (this.type == '3')
        {
            this.primary = Integer.parseInt(TextUtil2.nextToken());
            this.secondary = Integer.parseInt(TextUtil2.nextToken());
            final String nextToken7 = TextUtil2.nextToken();
            final String nextToken8 = TextUtil2.nextToken();
            final String nextToken9 = TextUtil2.nextToken();
            if (nextToken7 != null && nextToken7.length() > 0) { this.speedX = Integer.parseInt(nextToken7); }
            if (nextToken8 != null && nextToken8.length() > 0) { this.speedY = Integer.parseInt(nextToken8); }
            if (nextToken9 != null && nextToken9.length() > 0) { this.delay = Integer.parseInt(nextToken9); }
            this.text = TextUtil2.nextToken();
        }
        else if (this.type == '4')
        {
            this.primary = Integer.parseInt(TextUtil2.nextToken());
        }
        else if (this.type == '5')
        {
            this.primary = Integer.parseInt(TextUtil2.nextToken());
        }
        else if (this.type == '6')
        {
            this.primary = Integer.parseInt(TextUtil2.nextToken());
        }
        else if (this.type == '7')
        {
            this.text = TextUtil2.nextToken();
            this.repeat = Integer.parseInt(TextUtil2.nextToken());
        }
        else if (this.type == '8')
        {
            this.text = s.substring(s.indexOf(",") + 1);
        }
        else if (this.type == 'e')
        {
            this.text = s.substring(s.indexOf(",") + 1);
        }
        else if (this.type == 'h')
        {
            this.text = s.substring(s.indexOf(",") + 1);
        }
        else if (this.type == 'a')
        {
            final String nextToken10 = TextUtil2.nextToken();
            final String nextToken11 = TextUtil2.nextToken();
            final String nextToken12 = TextUtil2.nextToken();
            if (nextToken10 != null && nextToken10.length() > 0) { this.speedX = Integer.parseInt(nextToken10); }
            if (nextToken11 != null && nextToken11.length() > 0) { this.speedY = Integer.parseInt(nextToken11); }
            if (nextToken12 != null && nextToken12.length() > 0) { this.delay = Integer.parseInt(nextToken12); }
            this.primary = Integer.parseInt(TextUtil2.nextToken());
            this.startFrame = Integer.parseInt(TextUtil2.nextToken());
        }
        else if (this.type == 'b')
        {
            final String nextToken13 = TextUtil2.nextToken();
            final String nextToken14 = TextUtil2.nextToken();
            final String nextToken15 = TextUtil2.nextToken();
            if (nextToken13 != null && nextToken13.length() > 0) { this.speedX = Integer.parseInt(nextToken13); }
            if (nextToken14 != null && nextToken14.length() > 0) { this.speedY = Integer.parseInt(nextToken14); }
            if (nextToken15 != null && nextToken15.length() > 0) { this.delay = Integer.parseInt(nextToken15); }
            this.offsetX = parseRangeStart(TextUtil2.nextToken());
            this.offsetY = parseRangeEnd(TextUtil2.nextToken());
        }
        else if (this.type == 'c')
        {
            // this type carries no further fields
        }
        else if (this.type == 's')
        {
            this.text = TextUtil2.nextToken();
            this.offsetX = parseRangeStart(TextUtil2.nextToken());
            this.offsetY = parseRangeEnd(TextUtil2.nextToken());
        }
        else if (this.type == 'z')
        {
            this.primary = Integer.parseInt(TextUtil2.nextToken());
            this.text = TextUtil2.nextToken();
            if (this.text != null && "".equals(this.text))
            {
            }
        }
        else if (this.type == 'x')
        {
            this.primary = Integer.parseInt(TextUtil2.nextToken());
            this.offsetX = parseRangeStart(TextUtil2.nextToken());
            this.offsetY = parseRangeEnd(TextUtil2.nextToken());
            this.repeat = Integer.parseInt(TextUtil2.nextToken());
            this.extra = TextUtil2.nextToken();
        }
        else if (this.type == 'r')
        {
            String nextToken16;
            if ((nextToken16 = TextUtil2.nextToken()) != null && !"".equals(nextToken16))
            {
                this.primary = Integer.parseInt(nextToken16);
            }
            else
            {
                this.primary = -1;
            }
            this.repeat = Integer.parseInt(TextUtil2.nextToken());
        }
        else if (this.type == 'y')
        {
            this.primary = Integer.parseInt(TextUtil2.nextToken());
            final String nextToken17 = TextUtil2.nextToken();
            if (TextUtil2.nextToken().equals("m"))
            {
                this.imageName = nextToken17;
            }
            else
            {
                this.textLabel = nextToken17;
            }
        }
        else if (this.type == 'q')
        {
            this.offsetX = Integer.parseInt(TextUtil2.nextToken());
        }
        if ("".equals(this.textLabel))
        {
            this.textLabel = null;
        }
        if ("".equals(this.imageName))
        {
            this.imageName = null;
        }
    }

    private static int parseRangeStart(final String s)
    {
        if (s != null && !"".equals(s))
        {
            return Integer.parseInt(s);
        }
        return 33;
    }

    private static int parseRangeEnd(final String s)
    {
        if (s != null && !"".equals(s))
        {
            return Integer.parseInt(s);
        }
        return 39;
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("kb");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
