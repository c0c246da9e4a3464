package engine.core.res;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A numbered resource pack in the jar folder /name/: frame i is the picture i.png, loaded on
 * demand, and data entry i is the UTF-8 text i.txt, one line per row.
 */
public final class ImageSet {

	/** The frame last asked for. */
	public Image image;

	private final String name;

	private final int keep;

	private Hashtable frames = new Hashtable();

	private DataInputStream file;

	/** keep is how many frames stay loaded once read; frames past it are loaded on every call. */
	public ImageSet(String name, int count, int keep) {
		this.name = name;
		this.keep = keep < count ? keep : count;
	}

	public Image frame(int i) {
		Integer key = new Integer(i);
		image = (Image) frames.get(key);
		if (image == null) {
			try {
				image = Image.createImage("/" + name + "/" + i + ".png");
			} catch (IOException e) {
				throw new RuntimeException("no frame " + name + "/" + i);
			}
			if (frames.size() < keep) {
				frames.put(key, image);
			}
		}
		return image;
	}

	/** The frame drawn at opacity alpha (0 to 255; -1 is opaque). */
	public Image frameTinted(int i, byte alpha) {
		return frameFaded(i, alpha, 0);
	}

	/** The frame drawn at opacity alpha (0 to 255; -1 is opaque) less fade percent. */
	public Image frameFaded(int i, byte alpha, int fade) {
		Image source = frame(i);
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getRGB(pixels, 0, w, 0, 0, w, h);
		int scale = (alpha & 0xff) * (100 - fade) / 100;
		for (int p = 0; p < pixels.length; p++) {
			pixels[p] = ((pixels[p] >>> 24) * scale / 255) << 24 | pixels[p] & 0xffffff;
		}
		image = Image.createRGBImage(pixels, w, h, true);
		return image;
	}

	/**
	 * Data entry i in the form TextPanel.load reads: a line count, each line's length, the byte
	 * length and the UTF-8 text.
	 */
	public DataInputStream openStream(int i) throws IOException {
		closeFile();
		InputStream in = getClass().getResourceAsStream("/" + name + "/" + i + ".txt");
		if (in == null) {
			throw new IOException("no entry " + name + "/" + i);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			bytes.write(b);
		}
		in.close();
		String text = new String(bytes.toByteArray(), "UTF-8");
		Vector lines = new Vector();
		int start = 0;
		for (int end = text.indexOf('\n'); start < text.length(); end = text.indexOf('\n', start)) {
			if (end < 0) {
				end = text.length();
			}
			lines.addElement(text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end));
			start = end + 1;
		}
		StringBuffer all = new StringBuffer();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(packed);
		out.writeShort(lines.size());
		for (int l = 0; l < lines.size(); l++) {
			String line = (String) lines.elementAt(l);
			out.writeByte(line.length());
			all.append(line);
		}
		byte[] utf = all.toString().getBytes("UTF-8");
		out.writeInt(utf.length);
		out.write(utf);
		file = new DataInputStream(new java.io.ByteArrayInputStream(packed.toByteArray()));
		return file;
	}

	public void closeFile() {
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
			}
			file = null;
		}
	}

	/** Frees the loaded frames; a later frame call loads them again. */
	public void release() {
		frames.clear();
		image = null;
	}

	public void dispose() {
		closeFile();
		release();
	}
}
