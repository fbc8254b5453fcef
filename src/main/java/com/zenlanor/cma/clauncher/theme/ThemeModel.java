/*
 * Getter-only holder of an online theme's details; nothing in the class assigns its fields, which
 * start as null and 0.
 */
package com.zenlanor.cma.clauncher.theme;

/**
 * 在线主题的详细信息
 */
public class ThemeModel {
	private String title;
	private String author;
	private String category;
	private String date;
	private String description;
	private int downloads;

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getCategory() {
		return category;
	}

	public String getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}

	public int getDownloads() {
		return downloads;
	}
}
