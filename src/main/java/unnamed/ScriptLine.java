package unnamed;

import multime.MultiME;

public final class ScriptLine
{
	public char type;
	public int time;

	public int amount;
	public int extra;

	public int rangeMin = -1;
	public int rangeMax = -1;
	public int rangeStep;
	public String text;
	public String nameText;
	public String labelText;

	public int posX;
	public int posY;
	public int speed;
	public int repeat;
	public String tag;

	public final void parseLine(String s, int time)
	{
		this.type = s.charAt(6);
		TextSplitter.setSource(s, 8, ",");
		this.time = Integer.parseInt(TextSplitter.nextToken()) + time + 10;

		if (this.type == '0') {
			this.amount = Integer.parseInt(TextSplitter.nextToken());
			this.nameText = TextSplitter.nextToken();
			this.labelText = TextSplitter.nextToken();
			this.text = TextSplitter.nextToken();

			String s2 = TextSplitter.nextToken();
			String s1 = TextSplitter.nextToken();
			String s3 = TextSplitter.nextToken();

			if ((s2 != null) && (s2.length() > 0)) {
				this.rangeMin = Integer.parseInt(s2);
			}
			if ((s1 != null) && (s1.length() > 0)) {
				this.rangeMax = Integer.parseInt(s1);
			}
			if ((s3 != null) && (s3.length() > 0)) {
				this.rangeStep = Integer.parseInt(s3);
			}
		} else if (this.type == '1') {
			this.amount = Integer.parseInt(TextSplitter.nextToken());
			this.extra = Integer.parseInt(TextSplitter.nextToken());
			this.text = TextSplitter.nextToken();
		} else if (this.type == '2') {
			this.amount = Integer.parseInt(TextSplitter.nextToken());

			String s2 = TextSplitter.nextToken();
			String s1 = TextSplitter.nextToken();
			String s3 = TextSplitter.nextToken();

			if ((s2 != null) && (s2.length() > 0)) {
				this.rangeMin = Integer.parseInt(s2);
			}
			if ((s1 != null) && (s1.length() > 0)) {
				this.rangeMax = Integer.parseInt(s1);
			}
			if ((s3 != null) && (s3.length() > 0)) {
				this.rangeStep = Integer.parseInt(s3);
			}

			this.nameText = TextSplitter.nextToken();
			this.labelText = TextSplitter.nextToken();
			this.text = TextSplitter.nextToken();
		} else if (this.type == '3') {
			this.amount = Integer.parseInt(TextSplitter.nextToken());
			this.extra = Integer.parseInt(TextSplitter.nextToken());

			String s2 = TextSplitter.nextToken();
			String s1 = TextSplitter.nextToken();
			String s3 = TextSplitter.nextToken();

			if ((s2 != null) && (s2.length() > 0)) {
				this.rangeMin = Integer.parseInt(s2);
			}
			if ((s1 != null) && (s1.length() > 0)) {
				this.rangeMax = Integer.parseInt(s1);
			}
			if ((s3 != null) && (s3.length() > 0)) {
				this.rangeStep = Integer.parseInt(s3);
			}

			this.text = TextSplitter.nextToken();
		} else if (this.type == '4') {
			this.amount = Integer.parseInt(TextSplitter.nextToken());
		} else if (this.type == '5') {
			this.amount = Integer.parseInt(TextSplitter.nextToken());
		} else if (this.type == '6') {
			this.amount = Integer.parseInt(TextSplitter.nextToken());
		} else if (this.type == '7') {
			this.text = TextSplitter.nextToken();
			this.repeat = Integer.parseInt(TextSplitter.nextToken());
		} else if (this.type == '8') {
			this.text = s.substring(s.indexOf(",") + 1);
		} else if (this.type == 'e') {
			this.text = s.substring(s.indexOf(",") + 1);
		} else if (this.type == 'h') {
			this.text = s.substring(s.indexOf(",") + 1);
		} else if (this.type == 'a') {
			String s2 = TextSplitter.nextToken();
			String s1 = TextSplitter.nextToken();
			String s3 = TextSplitter.nextToken();

			if ((s2 != null) && (s2.length() > 0)) {
				this.rangeMin = Integer.parseInt(s2);
			}
			if ((s1 != null) && (s1.length() > 0)) {
				this.rangeMax = Integer.parseInt(s1);
			}
			if ((s3 != null) && (s3.length() > 0)) {
				this.rangeStep = Integer.parseInt(s3);
			}

			this.amount = Integer.parseInt(TextSplitter.nextToken());
			this.speed = Integer.parseInt(TextSplitter.nextToken());
		} else if (this.type == 'b') {
			String s2 = TextSplitter.nextToken();
			String s1 = TextSplitter.nextToken();
			String s3 = TextSplitter.nextToken();

			if ((s2 != null) && (s2.length() > 0)) {
				this.rangeMin = Integer.parseInt(s2);
			}
			if ((s1 != null) && (s1.length() > 0)) {
				this.rangeMax = Integer.parseInt(s1);
			}
			if ((s3 != null) && (s3.length() > 0)) {
				this.rangeStep = Integer.parseInt(s3);
			}

			this.posX = parseOptionalX(TextSplitter.nextToken());
			this.posY = parseOptionalY(TextSplitter.nextToken());
		}
		else if (this.type != 'c')
		{
			if (this.type == 's') {
				this.text = TextSplitter.nextToken();
				this.posX = parseOptionalX(TextSplitter.nextToken());
				this.posY = parseOptionalY(TextSplitter.nextToken());
			} else if (this.type == 'z') {
				this.amount = Integer.parseInt(TextSplitter.nextToken());
				this.text = TextSplitter.nextToken();
				if ((this.text != null) && ("".equals(this.text)))
					;
			}
			else {
				if (this.type == 'x') {
					this.amount = Integer.parseInt(TextSplitter.nextToken());
					this.posX = parseOptionalX(TextSplitter.nextToken());
					this.posY = parseOptionalY(TextSplitter.nextToken());
					this.repeat = Integer.parseInt(TextSplitter.nextToken());
					this.tag = TextSplitter.nextToken();
				} else if (this.type == 'r') {
					String s2 = TextSplitter.nextToken();
					if ((s2 == null) || ("".equals(s2)))
						this.amount = -1;
					else {
						this.amount = Integer.parseInt(s2);
					}

					this.repeat = Integer.parseInt(TextSplitter.nextToken());
				} else if (this.type == 'y') {
					this.amount = Integer.parseInt(TextSplitter.nextToken());
					String s2 = TextSplitter.nextToken();
					String s1 = TextSplitter.nextToken();
					if (s1.equals("m"))
						this.labelText = s2;
					else
						this.nameText = s2;
				}
				else if (this.type == 'q') {
					this.posX = Integer.parseInt(TextSplitter.nextToken());
				}
			}
		}

		if ("".equals(this.nameText))
			this.nameText = null;
		if ("".equals(this.labelText))
			this.labelText = null;
	}

	private static int parseOptionalX(String text)
	{
		if (text == null || "".equals(text))
			return 33;
		return Integer.parseInt(text);
	}

	private static int parseOptionalY(String text)
	{
		if (text == null || "".equals(text))
			return 39;
		return Integer.parseInt(text);
	}

	static
	{
		MultiME.classLoaded("nr");
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("nr");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
