/*
 * Holds one answer choice: a key and correctness flag fixed at creation, plus optional text, hint,
 * image, audio and explanation set afterwards. Each has check treats null and an empty string
 * alike as absent.
 */
package quiz;

import app.model2.ImageFiles;

import app.util.StringUtils;

public class Answer {

	private String text;
	private String hint;
	private String image;
	private String audio;
	private String explanation;
	/**
	 * Key and correctness are final and have no setters, so a wrong key or flag means creating a
	 * new answer.
	 */
	private final String key;
	private final boolean correct;
	
	public Answer(String key, boolean correct) {
		this.key = key;
		this.correct = correct;
	}

	public String getText() {
		return text;
	}

	public String getImage() {
		return image;
	}
	
	public String getAudio() {
		return audio;
	}
	
	public String getHint() {
		return hint;
	}

	public String getKey() {
		return this.key;
	}
	
	public boolean hasText() {
		return StringUtils.isNotEmpty(text);
	}

	public boolean hasImage() {
		return StringUtils.isNotEmpty(image);
	}
	
	public boolean hasAudio() {
		return StringUtils.isNotEmpty(this.audio);
	}
	
	public boolean hasHint() {
		return StringUtils.isNotEmpty(this.hint);
	}
	
	public boolean isCorrect() {
		return correct;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * A name that ImageFiles recognises as audio goes to the audio field instead, leaving image
	 * untouched, so hasImage stays false for it.
	 */
	public void setImage(String a) {
		if (ImageFiles.isAudioFile(a)) {
			this.setAudio(a);
		} else {
			this.image = a;
		}
	}
	
	public void setAudio(String a) {
		this.audio = a;
	}

	public void setHint(String h) {
		this.hint = h;
	}

	public boolean isImage() {
		return hasImage();
	}

	public String getExplanation() {
		return explanation;
	}

	public boolean hasExplanation() {
		return StringUtils.isNotEmpty(this.explanation);
	}

	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}
}
