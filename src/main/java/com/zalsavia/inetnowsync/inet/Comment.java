/*
 * Wraps one text value that Gson serializes as a JSON object with a single comment field.
 */
package com.zalsavia.inetnowsync.inet;

@SuppressWarnings("FieldCanBeLocal,")
public class Comment implements RetrofitObject
{
	private String comment;

	public Comment(String comment)
	{
		this.comment = comment;
	}
}
