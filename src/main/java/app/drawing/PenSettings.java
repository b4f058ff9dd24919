/*
 * Keeps the open document's editing state and the tool defaults in one process-wide object reached
 * through getInstance. save writes only the dual-pen, palm, gesture and size-reference
 * preferences; everything else lives in memory.
 */
package app.drawing;

import android.content.Context;

/** Editing state and tool preferences shared across the app through a single instance. */
public final class PenSettings {
	/**
	 * Created on the first getInstance call and kept for the rest of the process.
	 */
	public static PenSettings instance;

	public final java.util.ArrayList<BoardState> layers = new java.util.ArrayList<>();

	public String documentName;
	public String documentKey;
	public boolean zoomLocked;
	public boolean autoSave;
	public boolean visible = true;

	public int tool = 0;

	/**
	 * Colours are packed ARGB ints; 0xFF in the top byte means fully opaque.
	 */
	public int penColor = 0xFF1A1A1A;
	public int penKind = 0;
	public int highlightColor = 0xFFFFEB3B;
	public float penWidth = 4f;
	public float highlightWidth = 24f;
	/** Text label size, set from the text menu. */
	public float textSize = 18f;
	public int penStyle = 2;
	public float eraserWidth = 36f;
	public int noteColor = 0xFFFFE27A;

	public boolean dualPen = true;
	public int thickColor = 0xFFE53935;
	public boolean palmErase = true;
	public boolean fingerGestures = true;

	/** Reference sizes for telling a thin tip, a thick tip and a palm apart; persisted by {@link #save}. */
	public float thinRef = 80f;
	public float thickRef = 411f;
	public float palmRef = 2409f;

	public static PenSettings getInstance() {
		if (instance == null) instance = new PenSettings();
		return instance;
	}

	public PenSettings() {
		// Every new instance starts with exactly one layer, so the list is never empty after
		// construction.
		layers.add(new BoardState());
	}

	/** Reads back what {@link #save} wrote, keeping the defaults for anything not saved yet. */
	public final void load(Context context) {
		android.content.SharedPreferences p = context.getSharedPreferences("ainexpdf", Context.MODE_PRIVATE);
		dualPen = p.getBoolean("dualPen", dualPen);
		thickColor = p.getInt("thickColor", thickColor);
		palmErase = p.getBoolean("palmErase", palmErase);
		fingerGestures = p.getBoolean("fingerGestures", fingerGestures);
		thinRef = p.getFloat("thinRef", thinRef);
		thickRef = p.getFloat("thickRef", thickRef);
		palmRef = p.getFloat("palmRef", palmRef);
	}

	public final void save(Context context) {
		// apply() queues the write to disk and returns at once; the in-memory fields are already
		// current.
		context.getSharedPreferences("ainexpdf", Context.MODE_PRIVATE)
				.edit()
				.putBoolean("dualPen", dualPen)
				.putInt("thickColor", thickColor)
				.putBoolean("palmErase", palmErase)
				.putBoolean("fingerGestures", fingerGestures)
				.putFloat("thinRef", thinRef)
				.putFloat("thickRef", thickRef)
				.putFloat("palmRef", palmRef)
				.apply();
	}
}
