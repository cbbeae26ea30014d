package unnamed;

import multime.MultiME;

public final class CommandRecord2
{
    public char type;
    public int duration;
    public int value;
    public int secondValue;
    public int step;
    public int rangeStart;
    public int rangeEnd;
    public int extra;
    public int count;
    public String text;
    public String label;
    public String content;
    public String tag;
    public int lowerBound;
    public int upperBound;

    static
    {
        MultiME.classLoaded("kb");
    }

    public CommandRecord2()
    {
        lowerBound = -1;
        upperBound = -1;
    }

    public final void parse(final String s, final int duration)
    {
        this.type = s.charAt(6);
        Tokenizer3.begin(s, 8, ",");
        this.duration = duration + Integer.parseInt(Tokenizer3.nextToken()) + 10;
        if (this.type == '0')
        {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
            this.text = Tokenizer3.nextToken();
            this.label = Tokenizer3.nextToken();
            this.content = Tokenizer3.nextToken();
            final String nextToken = Tokenizer3.nextToken();
            final String nextToken2 = Tokenizer3.nextToken();
            final String nextToken3 = Tokenizer3.nextToken();
            if (nextToken != null && nextToken.length() > 0) { this.lowerBound = Integer.parseInt(nextToken); }
            if (nextToken2 != null && nextToken2.length() > 0) { this.upperBound = Integer.parseInt(nextToken2); }
            if (nextToken3 != null && nextToken3.length() > 0) { this.step = Integer.parseInt(nextToken3); }
        }
        else if (this.type == '1')
        {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
            this.secondValue = Integer.parseInt(Tokenizer3.nextToken());
            this.content = Tokenizer3.nextToken();
        }
        else if (this.type == '2')
        {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
            final String nextToken4 = Tokenizer3.nextToken();
            final String nextToken5 = Tokenizer3.nextToken();
            final String nextToken6 = Tokenizer3.nextToken();
            if (nextToken4 != null && nextToken4.length() > 0) { this.lowerBound = Integer.parseInt(nextToken4); }
            if (nextToken5 != null && nextToken5.length() > 0) { this.upperBound = Integer.parseInt(nextToken5); }
            if (nextToken6 != null && nextToken6.length() > 0) { this.step = Integer.parseInt(nextToken6); }
            this.text = Tokenizer3.nextToken();
            this.label = Tokenizer3.nextToken();
            this.content = Tokenizer3.nextToken();
        }
        else if (this.type == '3')
        {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
            this.secondValue = Integer.parseInt(Tokenizer3.nextToken());
            final String nextToken7 = Tokenizer3.nextToken();
            final String nextToken8 = Tokenizer3.nextToken();
            final String nextToken9 = Tokenizer3.nextToken();
            if (nextToken7 != null && nextToken7.length() > 0) { this.lowerBound = Integer.parseInt(nextToken7); }
            if (nextToken8 != null && nextToken8.length() > 0) { this.upperBound = Integer.parseInt(nextToken8); }
            if (nextToken9 != null && nextToken9.length() > 0) { this.step = Integer.parseInt(nextToken9); }
            this.content = Tokenizer3.nextToken();
        }
        else if (this.type == '4')
        {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
        }
        else if (this.type == '5')
        {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
        }
        else if (this.type == '6')
        {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
        }
        else if (this.type == '7')
        {
            this.content = Tokenizer3.nextToken();
            this.count = Integer.parseInt(Tokenizer3.nextToken());
        }
        else if (this.type == '8')
        {
            this.content = s.substring(s.indexOf(",") + 1);
        }
        else if (this.type == 'e')
        {
            this.content = s.substring(s.indexOf(",") + 1);
        }
        else if (this.type == 'h')
        {
            this.content = s.substring(s.indexOf(",") + 1);
        }
        else if (this.type == 'a')
        {
            final String nextToken10 = Tokenizer3.nextToken();
            final String nextToken11 = Tokenizer3.nextToken();
            final String nextToken12 = Tokenizer3.nextToken();
            if (nextToken10 != null && nextToken10.length() > 0) { this.lowerBound = Integer.parseInt(nextToken10); }
            if (nextToken11 != null && nextToken11.length() > 0) { this.upperBound = Integer.parseInt(nextToken11); }
            if (nextToken12 != null && nextToken12.length() > 0) { this.step = Integer.parseInt(nextToken12); }
            this.value = Integer.parseInt(Tokenizer3.nextToken());
            this.extra = Integer.parseInt(Tokenizer3.nextToken());
        }
        else if (this.type == 'b')
        {
            final String nextToken13 = Tokenizer3.nextToken();
            final String nextToken14 = Tokenizer3.nextToken();
            final String nextToken15 = Tokenizer3.nextToken();
            if (nextToken13 != null && nextToken13.length() > 0) { this.lowerBound = Integer.parseInt(nextToken13); }
            if (nextToken14 != null && nextToken14.length() > 0) { this.upperBound = Integer.parseInt(nextToken14); }
            if (nextToken15 != null && nextToken15.length() > 0) { this.step = Integer.parseInt(nextToken15); }
            this.rangeStart = parseRangeStart(Tokenizer3.nextToken());
            this.rangeEnd = parseRangeEnd(Tokenizer3.nextToken());
        }
        else if (this.type == 'c')
        {
            // this type carries no further fields
        }
        else if (this.type == 's')
        {
            this.content = Tokenizer3.nextToken();
            this.rangeStart = parseRangeStart(Tokenizer3.nextToken());
            this.rangeEnd = parseRangeEnd(Tokenizer3.nextToken());
        }
        else if (this.type == 'z')
        {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
            this.content = Tokenizer3.nextToken();
            if (this.content != null && "".equals(this.content))
            {
            }
        }
        else if (this.type == 'x')
        {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
            this.rangeStart = parseRangeStart(Tokenizer3.nextToken());
            this.rangeEnd = parseRangeEnd(Tokenizer3.nextToken());
            this.count = Integer.parseInt(Tokenizer3.nextToken());
            this.tag = Tokenizer3.nextToken();
        }
        else if (this.type == 'r')
        {
            String nextToken16;
            if ((nextToken16 = Tokenizer3.nextToken()) != null && !"".equals(nextToken16))
            {
                this.value = Integer.parseInt(nextToken16);
            }
            else
            {
                this.value = -1;
            }
            this.count = Integer.parseInt(Tokenizer3.nextToken());
        }
        else if (this.type == 'y')
        {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
            final String nextToken17 = Tokenizer3.nextToken();
            if (Tokenizer3.nextToken().equals("m"))
            {
                this.label = nextToken17;
            }
            else
            {
                this.text = nextToken17;
            }
        }
        else if (this.type == 'q')
        {
            this.rangeStart = Integer.parseInt(Tokenizer3.nextToken());
        }
        if ("".equals(this.text))
        {
            this.text = null;
        }
        if ("".equals(this.label))
        {
            this.label = null;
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
