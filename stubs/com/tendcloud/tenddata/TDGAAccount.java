/*
 * Stand-in for TalkingData Game Analytics' player account (see TalkingDataGA).
 */
package com.tendcloud.tenddata;

/**
 * Each setter here only writes a line through TalkingDataGA.log, and nothing is sent to
 * TalkingData.
 */
public class TDGAAccount {
	public enum Gender {
		MALE, FEMALE
	}

	private final String accountId;

	private TDGAAccount(String accountId) {
		this.accountId = accountId;
	}

	public static TDGAAccount setAccount(String accountId) {
		TalkingDataGA.log("setAccount " + accountId);
		return new TDGAAccount(accountId);
	}

	public void setAccountName(String name) {
		TalkingDataGA.log(accountId + " setAccountName " + name);
	}

	public void setLevel(int level) {
		TalkingDataGA.log(accountId + " setLevel " + level);
	}

	public void setGender(Gender gender) {
		TalkingDataGA.log(accountId + " setGender " + gender);
	}

	public void setAge(int age) {
		TalkingDataGA.log(accountId + " setAge " + age);
	}

	public void setGameServer(String gameServer) {
		TalkingDataGA.log(accountId + " setGameServer " + gameServer);
	}
}
