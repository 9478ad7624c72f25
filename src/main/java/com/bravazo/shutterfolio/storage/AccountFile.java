/*
 * Reads and writes a list of accounts as text, one Account.toString line per account. read parses
 * each line with Account.fromData, closes the streams it was given and returns the list sorted.
 * write emits accounts in list order and closes the writer.
 */
package com.bravazo.shutterfolio.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AccountFile
{
	static public String FILENAME = "ACCOUNTS";
	public final static List<Account> read(FileInputStream fis) throws Throwable
	{
		List<Account> list = new ArrayList<Account>();
		BufferedReader br = new BufferedReader(new InputStreamReader(fis), 8192);
		// Reading continues only while the reader reports data ready.
		while (br.ready())
		{
			String line = br.readLine();
			if (line != null)
				list.add(Account.fromData(line));
		}
		br.close();
		fis.close();
		Collections.sort(list);
		return list;
	}
	public final static void write(FileOutputStream fos, List<Account> list) throws Throwable
	{
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
		for (Account account : list)
		{
			bw.write(account + "\n");
		}
		bw.flush();
		bw.close();
	}
}
