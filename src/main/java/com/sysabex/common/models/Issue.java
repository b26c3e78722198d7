/*
 * Holds a user-filed issue report: subject, description, tracker and priority ids, an optional
 * requirement id, attachments as AttachmentPair objects, device state and an attached flag.
 * serialize writes only the tracker, priority, subject, description and, when present, the
 * attachments array. The requirement id, device state and flag stay out of the JSON. copyFrom and
 * clear let a caller duplicate or reset a report, such as the current issue PackageInfo keeps.
 */
package com.sysabex.common.models;

import android.text.TextUtils;

import com.sysabex.common.utils.IJsonSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue implements IJsonSerializable, Serializable {
	private static final long serialVersionUID = 1L;
	private String _subject;
	private String _description;
	private int _tracker;
	private int _priority;
	private Long _rid = null;
	private List _attachments;
	private DeviceEnvironment mState;
	/**
	 * Starts true, and copyFrom does not carry it over, so copies start as true.
	 */
	private boolean mIsAttached = true;

	public Issue() {

	}

	public Issue(int tracker, int priority, String subject, String description) {
		_tracker = tracker;
		_priority = priority;
		_subject = subject;
		_description = description;
	}

	/**
	 * Keeps the given list itself, so later changes made by either side are shared.
	 */
	public Issue(int tracker, int priority, String subject, String description,
			List attachmets) {
		this(tracker, priority, subject, description);
		_attachments = attachmets;
	}

	/**
	 * A null source yields a blank issue. The attachment list is a new list holding the same
	 * AttachmentPair objects, and the device state and attached flag are not copied.
	 */
	public static Issue copyFrom(Issue aIssue) {
		Issue issue = new Issue();
		if (aIssue != null) {
			if (aIssue._attachments != null) {
				issue._attachments = new ArrayList();
				issue._attachments.addAll(aIssue._attachments);
			}
			issue._description = aIssue._description;
			issue._priority = aIssue._priority;
			issue._rid = aIssue._rid;
			issue._subject = aIssue._subject;
			issue._tracker = aIssue._tracker;
		}
		return issue;
	}

	/**
	 * Empties the attachment list in place, so a list shared through the constructor or
	 * setAttachments is emptied too. The device state and attached flag are kept.
	 */
	public void clear() {
		if (_attachments != null)
			_attachments.clear();
		_subject = "";
		_description = "";
		_rid = null;
		_tracker = 0;
		_priority = 0;
	}

	public List getAttachments() {
		return _attachments;
	}

	public String getDescription() {
		return _description;
	}

	public boolean getIsAttached() {
		return mIsAttached;
	}

	public int getIssueTypeId() {
		return _tracker;
	}

	public int getPriority() {
		return _priority;
	}

	public Long getRequirementId() {
		return _rid;
	}

	public DeviceEnvironment getState() {
		return mState;
	}

	public String getSummary() {
		return _subject;
	}

	public boolean isAttachmentsEmpty() {
		return _attachments == null || _attachments.isEmpty();
	}

	public boolean isDescriptionEmpty() {
		return TextUtils.isEmpty(getDescription());
	}

	/**
	 * True only when both subject and description contain a non-whitespace character; a subject of
	 * three spaces, for example, fails.
	 */
	public boolean isFull() {
		return (_subject != null)
				&& (_description != null)
				&& !(TextUtils.isEmpty(_subject))
				&& !(TextUtils.isEmpty(_subject.trim()))
				&& !(TextUtils.isEmpty(_description))
				&& !(TextUtils.isEmpty(_description.trim()));
	}

	public boolean isSummaryEmpty() {
		return TextUtils.isEmpty(getSummary());
	}

	public JSONObject serialize() {
		JSONObject json = new JSONObject();
		try {
			json.put("tracker", _tracker);
			json.put("priority", _priority);
			json.put("subject", _subject);
			json.put("description", _description);
			// Every element must be an AttachmentPair or the cast throws ClassCastException; a
			// null or empty list leaves the attachments key out.
			if (_attachments != null && _attachments.size() != 0) {
				JSONArray jArray = new JSONArray();
				for (int i = 0; i < _attachments.size(); i++) {
					JSONObject jObj = new JSONObject();
					jObj.put("file", ((AttachmentPair) _attachments.get(i))
							.getContent());
					jObj.put("name", ((AttachmentPair) _attachments.get(i))
							.getName());
					jArray.put(jObj);
				}
				json.put("attachments", jArray);
			}

		} catch (JSONException e) {
			// A failed put returns the object as filled so far.
			e.printStackTrace();
		}
		return json;
	}

	public void setAttachments(List aAttachments) {
		_attachments = aAttachments;
	}

	public void setDescription(String value) {
		_description = value;
	}

	public void setIsAttached(boolean isAttached) {
		this.mIsAttached = isAttached;
	}

	public void setPriority(int aPriority) {
		_priority = aPriority;
	}

	public void setRequirementId(Long aId) {
		_rid = aId;
	}

	public void setState(DeviceEnvironment aState) {
		this.mState = aState;
	}

	public void setSubject(String value) {
		_subject = value;
	}

	public void setTracker(int value) {
		_tracker = value;
	}
}
