/*
 * Keeps running money totals for a session as integer hundredths, plus the session's start and end
 * times in epoch milliseconds. The constructor restores them through XMLParser. Each add method,
 * setSessionEnd and reset change a field and then write the whole state back, so the stored copy
 * follows every change. Getters render totals as dollars-and-cents strings through
 * getDollarsCents.
 */
package DrabeRel.Accounting;

import DrabeRel.XML.XMLParser;

import java.util.Date;

public class Accounting {
	
	/**
	 * State vars
	 */
	int totalSongCreditsUsed=0;
	int totalSongPurchaseCreditsUsed=0;
	int totalBarCreditsAdded=0;
	int totalDBVCreditsAdded=0;
	int totalSongPurchaseCostSpent=0;
	int totalBribeCredits = 0;
	long sessionStartTime =0;
	long sessionEndTime = 0;
	
	public Accounting()
	{
		loadAccountingState();
	}

	public void addTotalSongCreditsUsed(int songCost)
	{
		this.totalSongCreditsUsed+=songCost;
		saveAccountingState();
	}
	public void addTotalSongPurchaseCreditsUsed(int songPurchaseCost)
	{
		this.totalSongPurchaseCreditsUsed+=songPurchaseCost;
		saveAccountingState();
	}
	public void addTotalBarCreditsAdded(int barCreditsAdded)
	{
		this.totalBarCreditsAdded+=barCreditsAdded;
		saveAccountingState();
	}
	public void addTotalDBVCreditsAdded(int dbvCreditsAdded)
	{
		this.totalDBVCreditsAdded+=dbvCreditsAdded;
		saveAccountingState();
	}
	public void addTotalSongPurchaseCostSpent(int songPurchaseCostSpent)
	{
		this.totalSongPurchaseCostSpent+=songPurchaseCostSpent;
		saveAccountingState();
	}
	public void addTotalBribeCredits(int bribeCredits)
	{
		this.totalBribeCredits+=bribeCredits;
		saveAccountingState();
	}	
	/**
	 * Records the end time only once: while sessionEndTime is nonzero, further calls do nothing
	 * until clearSessionEnd or reset set it back to 0.
	 */
	public void setSessionEnd()
	{
		if(this.sessionEndTime==0)
		{
			this.sessionEndTime= new Date().getTime();
			saveAccountingState();
		}
	}	
	/**
	 * Unlike the other mutators this does not save, so the cleared end time reaches storage only
	 * with the next save.
	 */
	public void clearSessionEnd()
	{
		if(this.sessionEndTime!=0)
		{
			this.sessionEndTime= 0;
		}
	}	
	public String getTotalSongCreditsUsed()
	{
		return getDollarsCents(this.totalSongCreditsUsed);
	}
	public String getTotalSongPurchaseCreditsUsed()
	{
		return getDollarsCents(this.totalSongPurchaseCreditsUsed);
	}
	public String getTotalBarCreditsAdded()
	{
		return	getDollarsCents(this.totalBarCreditsAdded);
	}
	public String getTotalDBVCreditsAdded()
	{
		return	getDollarsCents(this.totalDBVCreditsAdded);
	}
	public String getTotalSongPurchaseCostSpent()
	{
		return	getDollarsCents(this.totalSongPurchaseCostSpent);
	}
	public String getTotalBribeCredits()
	{
		return getDollarsCents(this.totalBribeCredits);
	}
	/**
	 * Profit is purchase credits used minus purchase cost spent and may be negative, e.g. 500 and
	 * 750 give -250, shown as "-2.50".
	 */
	public String getSongPurchaseProfit()
	{
		return getDollarsCents(this.totalSongPurchaseCreditsUsed-this.totalSongPurchaseCostSpent);
	}
	public String getSessionStartTime()
	{
		return ""+sessionStartTime;
	}
	public long getSessionStartTimeLong() {
		return sessionStartTime;
	}
	public String getSessionEndTime()
	{
		return ""+sessionEndTime;
	}
	public long getSessionEndTimeLong()
	{
		return this.sessionEndTime;
	}
	/**
	 * Starts a new session: every total goes to 0, the start time becomes now and the end time is
	 * cleared before saving.
	 */
	public void reset()
	{
		this.totalSongCreditsUsed=0;
		this.totalSongPurchaseCreditsUsed=0;
		this.totalBarCreditsAdded=0;
		this.totalDBVCreditsAdded=0;
		this.totalSongPurchaseCostSpent=0;
		this.totalBribeCredits=0;
		this.sessionStartTime= new Date().getTime();
		this.sessionEndTime=0;
		saveAccountingState();
	}
	
	
	//persistence layer
	public void saveAccountingState()
	{
		// Copies all eight fields into a new AccountingState for XMLParser; a field missing here
		// and in loadAccountingState is not persisted.
		AccountingState s = new AccountingState();
		s.totalSongCreditsUsed=totalSongCreditsUsed;
		s.totalSongPurchaseCreditsUsed=totalSongPurchaseCreditsUsed;
		s.totalBarCreditsAdded=totalBarCreditsAdded;
		s.totalDBVCreditsAdded=totalDBVCreditsAdded;
		s.totalSongPurchaseCostSpent=totalSongPurchaseCostSpent;
		s.totalBribeCredits=totalBribeCredits;
		s.sessionEndTime= sessionEndTime;
		s.sessionStartTime=sessionStartTime;
		
		XMLParser.writeAccountingState(s);
	}
	
	private void loadAccountingState()
	{
		AccountingState s = XMLParser.loadAccountingState();
		// With no stored state the totals keep their 0 initializers and a new session starts now;
		// nothing is saved until the first change.
		if(s==null)
		{
			this.sessionEndTime=0;
			this.sessionStartTime=new Date().getTime();
			return;
		}
		totalSongCreditsUsed=s.totalSongCreditsUsed;
		totalSongPurchaseCreditsUsed=s.totalSongPurchaseCreditsUsed;
		totalBarCreditsAdded=s.totalBarCreditsAdded;
		totalDBVCreditsAdded=s.totalDBVCreditsAdded;
		totalSongPurchaseCostSpent=s.totalSongPurchaseCostSpent;
		totalBribeCredits=s.totalBribeCredits;
		sessionStartTime=s.sessionStartTime;
		sessionEndTime=s.sessionEndTime;
		// Writes the loaded values straight back, so storage is rewritten at every construction.
		saveAccountingState();
	}
	
	private String getDollarsCents(int hundredths)
	{
		String dollarsCents="";
		// sign is handled separately so negative amounts format as "-d.cc"
		long amount=Math.abs((long)hundredths);
		// Widening to long before Math.abs stops Integer.MIN_VALUE from staying negative; cents
		// below 10 get a leading zero, e.g. -1205 gives "-12.05" and 7 gives "0.07".
		dollarsCents=((hundredths<0 ? "-" : "")+(amount/100)+"."+((amount%100 < 10) ? "0" : "")+(amount%100));
		return dollarsCents;
	}
}
