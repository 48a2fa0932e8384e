package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * An entropy source that counts how often a spinning thread yields the processor
 * during a fixed sleep time.
 * @see EntropySource
 */
public class SpinnerEntropySource extends EntropySource implements Runnable
{
	private volatile boolean done;
	private int spinCount;
	private int sleepTime;
	private static final int DEFAULT_SLEEP_TIME = 100;
	/**
	 * Instantiate this EntropySource with a default sleep time.
	 * @see EntropySource
	 */
	public SpinnerEntropySource()
	{
		this(DEFAULT_SLEEP_TIME);
	}
	/**
	 * Instantiate this EntropySource with a user defined sleep time.
	 * @param sleepTime The time in milliseconds to run
	 * @see EntropySource
	 */
	public SpinnerEntropySource(int sleepTime)
	{
		setSleepTime(sleepTime);
	}
	/**
	 * Set the number of milliseconds in which this entropy source is to run.
	 */
	public synchronized void setSleepTime(int time)
	{
		FIPS_140_2.assertReadyState();
		// Sleep time must be at least 1 millisecond; zero or negative values are rejected.
		if (time < 1)
		{
			throw new IllegalArgumentException("sleepTime=" + time);
		}
		sleepTime = time;
	}
	/**
	 * Get the number of milliseconds in which this entropy source runs.
	 */
	public int getSleepTime()
	{
		FIPS_140_2.assertReadyState();
		return sleepTime;
	}
	/**
	 * Count the number of times we yielded the processor.
	 * @return The number of spins.
	 */
	private synchronized int countSpins()
	{
		// Synchronized, so each instance runs one spinner thread at a time; the flag and counter
		// are reset before the thread starts.
		Thread spinner = new Thread(this);
		done = false;
		spinCount = 0;
		spinner.start();
		// let spinner run for sleepTime
		try
		{
			Thread.sleep(sleepTime);
		}
		catch (InterruptedException e)
		{
			/* too late */
		}
		// The loop keeps joining until the spinner has ended, so spinCount is read only after it
		// stops counting. An interrupted sleep just shortens the run.
		done = true;
		do
		{
			try
			{
				spinner.join();
			}
			catch (InterruptedException e)
			{
				/* interrupted - non-fatal, keep trying */
			}
		} while (spinner.isAlive());
		return spinCount;
	}
	/**
	 * Returns the least significant byte of the number of spins
	 * during sleepTime milliseconds.
	 */
	public synchronized byte generateByte()
	{
		FIPS_140_2.assertReadyState();
		// Keeps only the low 8 bits; for example 1000 spins (0x3E8) give 0xE8.
		return (byte) ((countSpins() & 0xFF));
	}
	/**
	 * Does nothing
	 */
	public void clear()
	{
	}
	public String toString()
	{
		FIPS_140_2.assertReadyState();
		return "{ sleepTime = " + sleepTime + " }";
	}
	/**
	 * Yields control until done is set, counting each spin.  This routine is not usually
	 * called by the user.
	 */
	public void run()
	{
		// Runs on the spinner thread started by countSpins and ends once done is set.
		while (!done)
		{
			spinCount++;
			Thread.yield();
		}
	}
}
