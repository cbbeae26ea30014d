package unnamed;

import multime.MultiME;

public final class CommandRecord3
{
	public char type;
	public int timestamp;

	public int amount;
	public int value2;

	public int rangeMin = -1;
	public int rangeMax = -1;
	public int rangeStep;
	public String text;
	public String textA;
	public String textB;

	public int gridX;
	public int gridY;
	public int extra;
	public int count;
	public String tag;

	public final void parse(String s, int time)
	{
		this.type = s.charAt(6);
		StringUtil.initTokenizer(s, 8, ",");
		this.timestamp = Integer.parseInt(StringUtil.nextToken()) + time + 10;

		if (this.type == '0') {
			this.amount = Integer.parseInt(StringUtil.nextToken());
			this.textA = StringUtil.nextToken();
			this.textB = StringUtil.nextToken();
			this.text = StringUtil.nextToken();

			String s2 = StringUtil.nextToken();
			String s1 = StringUtil.nextToken();
			String s3 = StringUtil.nextToken();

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
			this.amount = Integer.parseInt(StringUtil.nextToken());
			this.value2 = Integer.parseInt(StringUtil.nextToken());
			this.text = StringUtil.nextToken();
		} else if (this.type == '2') {
			this.amount = Integer.parseInt(StringUtil.nextToken());

			String s2 = StringUtil.nextToken();
			String s1 = StringUtil.nextToken();
			String s3 = StringUtil.nextToken();

			if ((s2 != null) && (s2.length() > 0)) {
				this.rangeMin = Integer.parseInt(s2);
			}
			if ((s1 != null) && (s1.length() > 0)) {
				this.rangeMax = Integer.parseInt(s1);
			}
			if ((s3 != null) && (s3.length() > 0)) {
				this.rangeStep = Integer.parseInt(s3);
			}

			this.textA = StringUtil.nextToken();
			this.textB = StringUtil.nextToken();
			this.text = StringUtil.nextToken();
		} else if (this.type == '3') {
			this.amount = Integer.parseInt(StringUtil.nextToken());
			this.value2 = Integer.parseInt(StringUtil.nextToken());

			String s2 = StringUtil.nextToken();
			String s1 = StringUtil.nextToken();
			String s3 = StringUtil.nextToken();

			if ((s2 != null) && (s2.length() > 0)) {
				this.rangeMin = Integer.parseInt(s2);
			}
			if ((s1 != null) && (s1.length() > 0)) {
				this.rangeMax = Integer.parseInt(s1);
			}
			if ((s3 != null) && (s3.length() > 0)) {
				this.rangeStep = Integer.parseInt(s3);
			}

			this.text = StringUtil.nextToken();
		} else if (this.type == '4') {
			this.amount = Integer.parseInt(StringUtil.nextToken());
		} else if (this.type == '5') {
			this.amount = Integer.parseInt(StringUtil.nextToken());
		} else if (this.type == '6') {
			this.amount = Integer.parseInt(StringUtil.nextToken());
		} else if (this.type == '7') {
			this.text = StringUtil.nextToken();
			this.count = Integer.parseInt(StringUtil.nextToken());
		} else if (this.type == '8') {
			this.text = s.substring(s.indexOf(",") + 1);
		} else if (this.type == 'e') {
			this.text = s.substring(s.indexOf(",") + 1);
		} else if (this.type == 'h') {
			this.text = s.substring(s.indexOf(",") + 1);
		} else if (this.type == 'a') {
			String s2 = StringUtil.nextToken();
			String s1 = StringUtil.nextToken();
			String s3 = StringUtil.nextToken();

			if ((s2 != null) && (s2.length() > 0)) {
				this.rangeMin = Integer.parseInt(s2);
			}
			if ((s1 != null) && (s1.length() > 0)) {
				this.rangeMax = Integer.parseInt(s1);
			}
			if ((s3 != null) && (s3.length() > 0)) {
				this.rangeStep = Integer.parseInt(s3);
			}

			this.amount = Integer.parseInt(StringUtil.nextToken());
			this.extra = Integer.parseInt(StringUtil.nextToken());
		} else if (this.type == 'b') {
			String s2 = StringUtil.nextToken();
			String s1 = StringUtil.nextToken();
			String s3 = StringUtil.nextToken();

			if ((s2 != null) && (s2.length() > 0)) {
				this.rangeMin = Integer.parseInt(s2);
			}
			if ((s1 != null) && (s1.length() > 0)) {
				this.rangeMax = Integer.parseInt(s1);
			}
			if ((s3 != null) && (s3.length() > 0)) {
				this.rangeStep = Integer.parseInt(s3);
			}

			this.gridX = parseOptionalX(StringUtil.nextToken());
			this.gridY = parseOptionalY(StringUtil.nextToken());
		}
		else if (this.type != 'c')
		{
			if (this.type == 's') {
				this.text = StringUtil.nextToken();
				this.gridX = parseOptionalX(StringUtil.nextToken());
				this.gridY = parseOptionalY(StringUtil.nextToken());
			} else if (this.type == 'z') {
				this.amount = Integer.parseInt(StringUtil.nextToken());
				this.text = StringUtil.nextToken();
				if ((this.text != null) && ("".equals(this.text)))
					;
			}
			else {
				if (this.type == 'x') {
					this.amount = Integer.parseInt(StringUtil.nextToken());
					this.gridX = parseOptionalX(StringUtil.nextToken());
					this.gridY = parseOptionalY(StringUtil.nextToken());
					this.count = Integer.parseInt(StringUtil.nextToken());
					this.tag = StringUtil.nextToken();
				} else if (this.type == 'r') {
					String s2 = StringUtil.nextToken();
					if ((s2 == null) || ("".equals(s2)))
						this.amount = -1;
					else {
						this.amount = Integer.parseInt(s2);
					}

					this.count = Integer.parseInt(StringUtil.nextToken());
				} else if (this.type == 'y') {
					this.amount = Integer.parseInt(StringUtil.nextToken());
					String s2 = StringUtil.nextToken();
					String s1 = StringUtil.nextToken();
					if (s1.equals("m"))
						this.textB = s2;
					else
						this.textA = s2;
				}
				else if (this.type == 'q') {
					this.gridX = Integer.parseInt(StringUtil.nextToken());
				}
			}
		}

		if ("".equals(this.textA))
			this.textA = null;
		if ("".equals(this.textB))
			this.textB = null;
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
