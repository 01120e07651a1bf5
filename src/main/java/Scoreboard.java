/**
 * Keeps market state for two companies numbered 0 and 1: a rate, lots left, a trend flag set by
 * applyMarket, and a 1-based leading character. Per-company methods choose the field from the
 * company number and ignore or return a fallback for any other value. settle applies a random rate
 * move each round, respects the trend flag and then clears it, and returns eliminated characters'
 * lots to the pool. toArray and fromArray save and load the state as small ints.
 */
public final class Scoreboard {

	public  int rate0;
	public  int rate1;

	public  int sharesLeft0;

	public  int sharesLeft1;

	public  int trend0;

	public  int trend1;

	public  int leader0;

	public  int leader1;

	/**
	 * Sum of both rates after settle. reset starts it at 1000.
	 */
	public  int total;
	/**
	 * For example, rate 500 and 2 lots give 500*2*5 = 5000. Any other company returns 1.
	 */
	public final int payout(int company, int lots)
	{
		int payout = 1;
		if (company == 0)
		{
			payout = rate0 * lots * 5;
		}
		else if (company == 1)
		{
			payout = rate1 * lots * 5;
		}
		return payout;
	}

	public final void deduct(int company, int lots)
	{
		if (company == 0)
		{
			sharesLeft0 -= lots;
		}
		else if (company == 1)
		{
			sharesLeft1 -= lots;
		}
	}

	public final void add(int company, int lots)
	{
		if (company == 0)
		{
			sharesLeft0 += lots;
		}
		else if (company == 1)
		{
			sharesLeft1 += lots;
		}
	}

	/**
	 * Selection 0 raises the rate by 30 percent and sets trend 1; selection 1 cuts it by 30
	 * percent and sets trend 2. Integer division applies, so 500 becomes 650 or 350.
	 */
	public final void applyMarket(int company, int selection)
	{
		if (company == 0)
		{
			if (selection == 0)
			{
				trend0 = 1;
				rate0 = rate0 * 13 / 10;
			}
			else if (selection == 1)
			{
				trend0 = 2;
				rate0 = rate0 * 7 / 10;
			}
		}
		else if (company == 1)
		{
			if (selection == 0)
			{
				trend1 = 1;
				rate1 = rate1 * 13 / 10;
			}
			else if (selection == 1)
			{
				trend1 = 2;
				rate1 = rate1 * 7 / 10;
			}
		}
	}

	public final void settle(Character[] characters)
	{
		int marketRoll = 0;
		// Above 1000, the roll is offset by 10 so only the falling branch can apply. Below 150,
		// only the rising range is drawn, and in between either can happen.
		if (rate0 > 1000)
		{
			marketRoll = RandomUtil.nextRandom(10) + 10;
		}
		else if (rate0 < 150)
		{
			marketRoll = RandomUtil.nextRandom(10);
		}
		else
		{
			marketRoll = RandomUtil.nextRandom(20);
		}
		// A roll r under 10 raises the rate by r+1 percent unless trend0 is 1. A roll of 10 or
		// more lowers it by r-9 percent unless trend0 is 2. For example, 500 with r = 4 gives 525,
		// and with r = 15 gives 470.
		if (marketRoll < 10 && trend0 != 1)
		{
			rate0 = rate0 * (100 + marketRoll + 1) / 100;
		}
		else if (marketRoll >= 10 && trend0 != 2)
		{
			rate0 = rate0 * (109 - marketRoll) / 100;
		}
		// The trend guards only this one settle.
		trend0 = 0;

		marketRoll = 1;
		if (rate1 > 1000)
		{
			marketRoll = RandomUtil.nextRandom(10) + 10;
		}
		else if (rate1 < 150)
		{
			marketRoll = RandomUtil.nextRandom(10);
		}
		else
		{
			marketRoll = RandomUtil.nextRandom(20);
		}
		if (marketRoll < 10 && trend1 != 1)
		{
			rate1 = rate1 * (100 + marketRoll + 1) / 100;
		}
		else if (marketRoll >= 10 && trend1 != 2)
		{
			rate1 = rate1 * (109 - marketRoll) / 100;
		}
		trend1 = 0;

		total = rate0 + rate1;

		// Holdings of eliminated characters go back on sale at the current rate, and that
		// character stops being leader.
		for (int i = 0; i < 4; i++)
		{
			if (characters[i].eliminated)
			{
				int count = characters[i].getCount(0);
				if (count > 0)
				{
					sharesLeft0 += count;
					characters[i].removeAverage(0, count, rate0);
					if (leader0 == i + 1)
					{
						leader0 = 0;
					}
				}
				count = characters[i].getCount(1);
				if (count > 0)
				{
					sharesLeft1 += count;
					characters[i].removeAverage(1, count, rate1);
					if (leader1 == i + 1)
					{
						leader1 = 0;
					}
				}
			}
		}
	}

	/**
	 * Leaders are stored 1-based, with 0 meaning none. All four characters are compared, and
	 * the current leader keeps ties. Returns true when the stored value may change.
	 */
	public final boolean updateLeader(int company, Character[] characters)
	{
		if (company == 0)
		{
			int original = leader0;
			int choice = 0;
			if (original > 0)
			{
				choice = original - 1;
			}
			for (int i = 0; i < 4; i++)
			{
				// Strict greater-than keeps the starting choice on ties. For example, with no
				// leader and counts 0, 3, 3 and 1, the choice becomes index 1 and is stored as 2.
				if (characters[i].getCount(0) > characters[choice].getCount(0))
				{
					choice = i;
				}
			}
			if (original != choice + 1)
			{
				// A winner holding nothing sets the leader to 0, and the method still returns
				// true.
				if (characters[choice].getCount(0) > 0)
				{
					leader0 = choice + 1;
				}
				else
				{
					leader0 = 0;
				}
				return true;
			}
		}
		else if (company == 1)
		{
			int original = leader1;
			int choice = 0;
			if (original > 0)
			{
				choice = original - 1;
			}
			for (int i = 0; i < 4; i++)
			{
				if (characters[i].getCount(1) > characters[choice].getCount(1))
				{
					choice = i;
				}
			}
			if (leader1 != choice + 1)
			{
				if (characters[choice].getCount(1) > 0)
				{
					leader1 = choice + 1;
				}
				else
				{
					leader1 = 0;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Starting values: both rates 500, 20 lots each, no trend and no leader.
	 */
	public final void reset()
	{
		total = 1000;
		leader0 = (leader1 = 0);
		rate0 = (rate1 = 500);
		sharesLeft0 = (sharesLeft1 = 20);
		trend0 = (trend1 = 0);
	}

	public final int getSharesLeft(int company)
	{
		if (company == 0)
		{
			return sharesLeft0;
		}
		if (company == 1)
		{
			return sharesLeft1;
		}
		return -1;
	}

	public final int getRate(int company)
	{
		if (company == 0)
		{
			return rate0;
		}
		if (company == 1)
		{
			return rate1;
		}
		return -1;
	}

	public final int getLeader(int company)
	{
		if (company == 0)
		{
			return leader0;
		}
		if (company == 1)
		{
			return leader1;
		}
		return -1;
	}

	/**
	 * Returns 18 entries. total, rate0 and rate1 are split into four bytes each, most significant
	 * first; the share counts, trends and leaders are single entries in the order listed. For
	 * example, a rate of 650 becomes 0, 0, 2, 138.
	 */
	public final int[] toArray()
	{
		return new int[]
		{
				(total & 0xFF000000) >> 24, (total & 0xFF0000) >> 16, (total & 0xFF00) >> 8, total & 0xFF, sharesLeft0,
				sharesLeft1, (rate0 & 0xFF000000) >> 24, (rate0 & 0xFF0000) >> 16, (rate0 & 0xFF00) >> 8, rate0 & 0xFF,
				(rate1 & 0xFF000000) >> 24, (rate1 & 0xFF0000) >> 16, (rate1 & 0xFF00) >> 8, rate1 & 0xFF, trend0,
				trend1, leader0, leader1
		};
	}

	/**
	 * Reads the same 18-value layout starting at index 144 of the given array and rebuilds each
	 * four-byte value most significant first.
	 */
	public final void fromArray(int[] source)
	{
		total = (source[144] << 24) + (source[145] << 16) + (source[146] << 8) + source[147];
		sharesLeft0 = source[148];
		sharesLeft1 = source[149];
		rate0 = (source[150] << 24) + (source[151] << 16) + (source[152] << 8) + source[153];
		rate1 = (source[154] << 24) + (source[155] << 16) + (source[156] << 8) + source[157];
		trend0 = source[158];
		trend1 = source[159];
		leader0 = source[160];
		leader1 = source[161];
	}
}
