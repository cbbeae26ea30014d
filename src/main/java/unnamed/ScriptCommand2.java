/*
 * Parses one comma-separated script line into a command record whose public fields callers read
 * afterwards. parse takes the command character at offset 6 and starts TextUtil's tokenizer at
 * offset 8. It then reads tokens in a fixed order chosen by that character, and each branch fills
 * only the fields its command uses. Fields a branch leaves alone keep their earlier values: a
 * fresh instance has dialogSpeed and frameTimer at -1 and the rest at Java defaults.
 */
package unnamed;

import multime.MultiME;

public final class ScriptCommand2
{

    /**
     * Starts both optional timing values as unset; parse overwrites them only when the matching
     * token is non-empty.
     */
    public ScriptCommand2()
    {
        dialogSpeed = -1;
        frameTimer = -1;
    }

    /**
     * cmdIndex is i plus the first token plus 10, so with i = 100 and a first token of "5" it
     * becomes 115. Tokens come from static TextUtil calls, so begin and every nextToken here must
     * run with no other tokenizing in between. A non-numeric required token makes Integer.parseInt
     * throw NumberFormatException out of parse.
     */
    public void parse(String s, int i)
    {
        type = s.charAt(6);
        TextUtil.begin(s, 8, ",");
        cmdIndex = i + Integer.parseInt(TextUtil.nextToken()) + 10;
        if(type=='0')
        {
            index = Integer.parseInt(TextUtil.nextToken());
            bgColor = TextUtil.nextToken();
            bgName = TextUtil.nextToken();
            dialogText = TextUtil.nextToken();
            String t1 = TextUtil.nextToken();
            String t2 = TextUtil.nextToken();
            String t3 = TextUtil.nextToken();
            // An empty or null optional token leaves its field unchanged, which is -1 for speed
            // and timer and 0 for speakerXOffset on a fresh instance.
            if(t1!=null && t1.length()>0)
                dialogSpeed = Integer.parseInt(t1);
            if(t2!=null && t2.length()>0)
                frameTimer = Integer.parseInt(t2);
            if(t3!=null && t3.length()>0)
                speakerXOffset = Integer.parseInt(t3);
        }
        if(type=='1')
        {
            index = Integer.parseInt(TextUtil.nextToken());
            targetID = Integer.parseInt(TextUtil.nextToken());
            dialogText = TextUtil.nextToken();
        }
        if(type=='2')
        {
            index = Integer.parseInt(TextUtil.nextToken());
            // Reads the same three optional numbers as type '0', but before the colour, name and
            // text, so the token order differs between the two types.
            String s1 = TextUtil.nextToken();
            String s3 = TextUtil.nextToken();
            String s5 = TextUtil.nextToken();
            if(s1!=null && s1.length()>0)
                dialogSpeed = Integer.parseInt(s1);
            if(s3!=null && s3.length()>0)
                frameTimer = Integer.parseInt(s3);
            if(s5!=null && s5.length()>0)
                speakerXOffset = Integer.parseInt(s5);
            bgColor = TextUtil.nextToken();
            bgName = TextUtil.nextToken();
            dialogText = TextUtil.nextToken();
        }
        if(type=='3')
        {
            index = Integer.parseInt(TextUtil.nextToken());
            targetID = Integer.parseInt(TextUtil.nextToken());
            String t4 = TextUtil.nextToken();
            String t5 = TextUtil.nextToken();
            String t6 = TextUtil.nextToken();
            if(t4!=null && t4.length()>0)
                dialogSpeed = Integer.parseInt(t4);
            if(t5!=null && t5.length()>0)
                frameTimer = Integer.parseInt(t5);
            if(t6!=null && t6.length()>0)
                speakerXOffset = Integer.parseInt(t6);
            dialogText = TextUtil.nextToken();
        }
        if(type=='4')
        {
            index = Integer.parseInt(TextUtil.nextToken());
        }
        if(type=='5')
        {
            index = Integer.parseInt(TextUtil.nextToken());
        }
        if(type=='6')
        {
            index = Integer.parseInt(TextUtil.nextToken());
        }
        if(type=='7')
        {
            dialogText = TextUtil.nextToken();
            extraParam = Integer.parseInt(TextUtil.nextToken());
        }
        if(type=='8')
        {
            // Types '8', 'e' and 'h' keep the whole remainder after the first comma of s as the
            // text, commas included, rather than a single token.
            dialogText = s.substring(s.indexOf(",") + 1);
        }
        if(type=='e')
        {
            dialogText = s.substring(s.indexOf(",") + 1);
        }
        if(type=='h')
        {
            dialogText = s.substring(s.indexOf(",") + 1);
        }
        if(type=='a')
        {
            String t7 = TextUtil.nextToken();
            String t8 = TextUtil.nextToken();
            String t9 = TextUtil.nextToken();
            if(t7!=null && t7.length()>0)
                dialogSpeed = Integer.parseInt(t7);
            if(t8!=null && t8.length()>0)
                frameTimer = Integer.parseInt(t8);
            if(t9!=null && t9.length()>0)
                speakerXOffset = Integer.parseInt(t9);
            index = Integer.parseInt(TextUtil.nextToken());
            startFrame = Integer.parseInt(TextUtil.nextToken());
        }
        if(type=='b')
        {
            String t10 = TextUtil.nextToken();
            String t11 = TextUtil.nextToken();
            String t12 = TextUtil.nextToken();
            if(t10!=null && t10.length()>0)
                dialogSpeed = Integer.parseInt(t10);
            if(t11!=null && t11.length()>0)
                frameTimer = Integer.parseInt(t11);
            if(t12!=null && t12.length()>0)
                speakerXOffset = Integer.parseInt(t12);
            // A missing or empty token falls back to 33 for tileIndexA and 39 for tileIndexB.
            tileIndexA = parseXOrDefault(TextUtil.nextToken());
            tileIndexB = parseYOrDefault(TextUtil.nextToken());
        }
        if(type=='s')
        {
            dialogText = TextUtil.nextToken();
            tileIndexA = parseXOrDefault(TextUtil.nextToken());
            tileIndexB = parseYOrDefault(TextUtil.nextToken());
        }
        if(type=='z')
        {
            index = Integer.parseInt(TextUtil.nextToken());
            dialogText = TextUtil.nextToken();
            if(dialogText!=null && "".equals(dialogText))
            {
            }
        }
        if(type=='x')
        {
            index = Integer.parseInt(TextUtil.nextToken());
            tileIndexA = parseXOrDefault(TextUtil.nextToken());
            tileIndexB = parseYOrDefault(TextUtil.nextToken());
            extraParam = Integer.parseInt(TextUtil.nextToken());
            compareCmd = TextUtil.nextToken();
        }
        if(type=='r')
        {
            String s2;
            // Here an empty index token is allowed and stored as -1, while the other types pass it
            // straight to parseInt.
            if((s2 = TextUtil.nextToken())!=null && !"".equals(s2))
                index = Integer.parseInt(s2);
            else
                index = -1;
            extraParam = Integer.parseInt(TextUtil.nextToken());
        }
        if(type=='y')
        {
            index = Integer.parseInt(TextUtil.nextToken());
            String s4 = TextUtil.nextToken();
            // The third token decides where the second goes: "m" stores it as bgName, anything
            // else as bgColor.
            if(TextUtil.nextToken().equals("m"))
                bgName = s4;
            else
                bgColor = s4;
        }
        if(type=='q')
            tileIndexA = Integer.parseInt(TextUtil.nextToken());
        // This runs for every type, so callers only need to test bgColor and bgName for null,
        // never for an empty string.
        if("".equals(bgColor))
            bgColor = null;
        if("".equals(bgName))
            bgName = null;
    }

    /**
     * Returns the parsed value, or 33 when the token is null or empty.
     */
    private static int parseXOrDefault(String s)
    {
        if(s!=null && !"".equals(s))
            return Integer.parseInt(s);
        else
            return 33;
    }

    /**
     * Returns the parsed value, or 39 when the token is null or empty.
     */
    private static int parseYOrDefault(String s)
    {
        if(s!=null && !"".equals(s))
            return Integer.parseInt(s);
        else
            return 39;
    }

    public char type;
    public int cmdIndex;
    public int index;
    public int dialogSpeed;
    public int frameTimer;
    public String bgColor;
    public String bgName;
    public String dialogText;
    public int speakerXOffset;
    public int targetID;
    public int tileIndexA;
    public int tileIndexB;
    public String compareCmd;
    public int extraParam;
    public int startFrame;

    /**
     * Reports this class to MultiME under the tag "ig" when it loads; staticClinitSuperClone makes
     * the same call on demand.
     */
    static
    {
        MultiME.classLoaded("ig");
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ig");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
