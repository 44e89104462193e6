package org.evvotor.androidtts.ui.voiceData;

import org.evvotor.androidtts.R;

/**
 * Every voice the app offers. The first three are free; the others are bought.
 */
public class VoiceData {
	public static final Voice[] voices = {
		new Voice(R.string.nameUsEnglishFemale, R.string.voiceUsEnglishFemale),
		new Voice(R.string.nameUsEnglishMale, R.string.voiceUsEnglishMale),
		new Voice(R.string.nameUkEnglishFemale, R.string.voiceUkEnglishFemale),
		new Voice(R.string.nameUkEnglishMale, R.string.voiceUkEnglishMale),
		new Voice(R.string.nameAuEnglishFemale, R.string.voiceAuEnglishFemale),
		new Voice(R.string.nameUsSpanishMale, R.string.voiceUsSpanishMale)
	};
}
