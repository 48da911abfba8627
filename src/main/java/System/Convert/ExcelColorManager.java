package System.Convert;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * A wrapper strategy for HSSFColor and XSSFColor object management.
 *
 * @param <C> the color class
 */
abstract class ExcelColorManager<C> {
	
	/**
	 * One entry per distinct 8-bit triplet, so each color is resolved at most once per manager.
	 */
	private final Map<Integer,C> colorMap = new HashMap<>(); // packed 0xRRGGBB code -> color

	protected ExcelColorManager() {}
	
	private static Integer toInteger(double[] c) {
		if (c.length < 3) throw new IllegalArgumentException("not a color triplet");
		// Scales each 0..1 component to 0..255 and rounds; the mask keeps an out-of-range value
		// inside its own byte. Example: {1.0, 0.5, 0.0} packs to 0xFF8000. Elements past the third
		// are ignored.
		return (0xFF & (int) Math.round(c[0]*255)) << 16 | (0xFF & (int) Math.round(c[1]*255)) << 8 | 0xFF & (int) Math.round(c[2]*255);
	}
	
	/**
	 * A null triplet gets the default color and is not cached.
	 */
	public C getColor(double[] c) {
		if(c == null)
			return getDefaultColor();
		final Integer code = toInteger(c);
		C color = colorMap.get(code);
		if(color != null)
			return color;
		color = getColor((short)(0xFF&code >> 16), (short)(0xFF&code >> 8), (short)(0xFF&code));
		colorMap.put(code, color);
		return color;
	}
	
	protected abstract C getDefaultColor();
	
	/**
	 * get the color close to the RGB
	 * @param r the R in RGB
	 * @param g the G in RGB
	 * @param b  the B in RGB
	 * @return the color
	 */
	abstract C getColor(short r, short g, short b);
	
	/**
	 * get the font color
	 * @param font the font
	 * @return the font color
	 */
	abstract C getColorFrom(Font font);
	
	/**
	 * set the font color
	 */
	public abstract void setColor(Font font, Object c); // c's type varies due to generic C
	
	/*
	 * equality
	 */
	public boolean equals(Object c1, Object c2) {
		// HSSF indexes compare as shorts and XSSF colors by their RGB bytes, so equal colors held
		// in distinct objects match.
		if(c1 == null && c2 == null)
			return true; // null's have no color information
		if(c1 == null || c2 == null)
			return false; // one of them are null, but the other is not null
		if(c1 instanceof XSSFColor && c2 instanceof XSSFColor)
			return Arrays.equals(((XSSFColor)c1).getRgb(), ((XSSFColor)c2).getRgb()); // compare by rgb
		else if(c1 instanceof Number && c2 instanceof Number)
			return ((Number)c1).shortValue() == ((Number)c2).shortValue();
		else
			return c1.equals(c2);
	}
	
	public int hashCode(Object color) {
		if(color instanceof Number)
			return ((Number) color).intValue();
		else if(color instanceof XSSFColor)
			return Arrays.hashCode(((XSSFColor)color).getRgb());//use rgb hash
		else if(color == null)
			return 0;
		else
			return color.hashCode();
	}
	
	/*
	 * factory
	 */
	public static ExcelColorManager<Short> newInstance(HSSFWorkbook workbook) {
		return new HSSFColorManager(workbook);
	}
	
	public static  ExcelColorManager<XSSFColor> newInstance(XSSFWorkbook workbook) {
		return newXSSFInstance();
	}

	/**
	 * A separate factory for an XSSF color manager, which needs no workbook.
	 */
	public static ExcelColorManager<XSSFColor> newXSSFInstance() {
		return new XSSFColorManager();
	}

	/**
	 * Dispatches on the runtime class; any other Workbook implementation raises AssertionError.
	 */
	public static ExcelColorManager<?> newInstance(Workbook workbook) {
		if (workbook instanceof HSSFWorkbook) {
			return newInstance((HSSFWorkbook) workbook);
		} else if (workbook instanceof XSSFWorkbook) {
			return newInstance((XSSFWorkbook) workbook);
		} else {
			throw new AssertionError("workbook is an instance of " + workbook.getClass().getName() + "?");
		}
	}

	/**
	 * Maps RGB colors to indexes of the workbook's custom palette,
	 * adding a color when a free slot exists, otherwise using the closest match.
	 */
	public static class HSSFColorManager extends ExcelColorManager<Short> {
		private final HSSFPalette palette;

		public HSSFColorManager(HSSFWorkbook workbook) {
			super();
			this.palette = workbook.getCustomPalette(); // using the current one as initial color map
		}

		@Override
		Short getColor(short r, short g, short b) {
			// Pure red maps straight to the predefined RED index, without scanning or changing the
			// palette.
			if (r == 255 && g == 0 && b == 0) {
				return HSSFColor.RED.index;// 10
			}

			HSSFColor hssfColor;
			HSSFColor match = null;
			short approx = -1;
			int minDistance = Integer.MAX_VALUE;
			boolean hasFreeSlot = false;
			// Scan custom slots 8 to 64 for the closest color by summed channel difference;
			// (250,10,0) against (255,0,0) scores 15. An exact hit returns at once.
			for (short i = 8; i <= 64; ++i) {
				hssfColor = palette.getColor(i);
				if (hssfColor == null) {
					hasFreeSlot = true;
					continue;
				}
				final short[] rgb = hssfColor.getTriplet();
				final int n = Math.abs(r - rgb[0]) + Math.abs(g - rgb[1]) + Math.abs(b - rgb[2]);
				if (n == 0) {
					return i;
				} else if (n < minDistance) {
					minDistance = n;
					match = hssfColor;
					approx = i;
				}
			}

			// An empty slot lets the exact color be added, otherwise the nearest index is
			// returned. If adding fails, the nearest match found above is used.
			if (hasFreeSlot) {
				// The cast keeps the low 8 bits, so 200 becomes -56.
				hssfColor = palette.addColor((byte) r, (byte) g, (byte) b);
				if (hssfColor != null) {
					match = hssfColor;
				}
			} else if (approx > 0) {
				return approx;
			}

			if (match == null) {
				assert(false) : "no colors?";
				return Font.COLOR_NORMAL;//cannot find the color
			}

			// addColor returns a color, not an index, so search the palette for its triplet; the
			// first slot holding it wins.
			final short[] rgb = match.getTriplet();
			for (short i = 8; i <= 64; ++i) {
				hssfColor = palette.getColor(i);

				if (hssfColor == null)
					continue;

				final short[] rgb2 = hssfColor.getTriplet();
				if (rgb[0] == rgb2[0] && rgb[1] == rgb2[1] && rgb[2] == rgb2[2])
					return i;
			}

			assert(false) : "cannot find the color added to HSSFPalette";
			return Font.COLOR_NORMAL; // cannot find the color added to the palette
		}

		@Override
		protected Short getDefaultColor() {
			return Font.COLOR_NORMAL;
		}

		@Override
		Short getColorFrom(Font font) {
			return font.getColor();
		}

		@Override
		public void setColor(Font font, Object c) {
			font.setColor(((Number)c).shortValue());
		}
	}

	private static class XSSFColorManager extends ExcelColorManager<XSSFColor> {
		public XSSFColorManager() {
			super();
		}

		@Override
		XSSFColor getColor(short r, short g, short b) {
			final XSSFColor color = new XSSFColor();
			color.setRgb(new byte[]{(byte) r, (byte) g, (byte) b});
			return color;
		}

		/**
		 * @return a black XSSFColor
		 */
		@Override
		protected XSSFColor getDefaultColor() {
			// Goes through the cached path, so every call yields the same black instance.
			return super.getColor(black);
		}

		@Override
		XSSFColor getColorFrom(Font font) {
			if (!(font instanceof XSSFFont))
				throw new IllegalArgumentException();
			return ((XSSFFont)font).getXSSFColor();
		}

		@Override
		public void setColor(Font font, Object c) {
			((XSSFFont)font).setColor((XSSFColor)c);
		}

		private static final double[] black = { 0d, 0d, 0d };
	}
	
}
