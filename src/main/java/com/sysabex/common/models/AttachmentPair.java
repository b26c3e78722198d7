/*
 * Name and content pair with no setters; Issue.serialize writes the content under "file" and the
 * name under "name".
 */
package com.sysabex.common.models;

import java.io.Serializable;

public class AttachmentPair implements Serializable{
	private String _name = "";
	private String _content = "";
	
	public AttachmentPair(String name, String content){
		_name = name;
		_content = content;		
	}
	
	public String getContent(){
		return _content;
	}
	
	public String getName(){
		return _name;
	}
}
