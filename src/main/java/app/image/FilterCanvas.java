/*
 * Shows one of three full-screen pickers, chosen by mode, and writes the choice into static state
 * on EditorCanvas. Modes 1 and 2 draw a grid of tool or shape icons and edit the settings of the
 * selected tool. Mode 3 holds one ImageFilter over a source image and keeps a parameter set for
 * each filter index. updatePreview dispatches on selected to build the preview. applyFilter, or
 * the '5' key, writes the result back into the editor canvas or the current layer. Key and pointer
 * releases stamp lastInputTime and set previewDirty, and paint uses both to delay slow recomputes
 * until input has been idle for one second.
 */
package app.image;

import Main.AppState;
import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;
import imaging.EditorCanvas;
import imaging.ImageEffects;
import imaging.ImageFilter;
import imaging.ImageOps;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Icon grid for picking an editor tool (mode 1) or shape (mode 2), and a filter preview
 * with parameter controls (mode 3).
 */
public final class FilterCanvas extends Canvas
{
	/**
	 * Cached once in the constructor; the grid layout, slider hit area and panning bounds are all
	 * computed from these.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Centre of the preview image on screen. It starts at the screen centre and only panning moves
	 * it.
	 */
	private int previewX;
	private int previewY;
	/**
	 * In mode 3, element 0 is the filter source when no layer is used. In modes 1 and 2, the size
	 * of element 0 sets every grid cell and the panning step.
	 */
	private Image[] icons;
	private String[] titles;
	/**
	 * Set only by the three-argument constructor. Entry i labels the filter that updatePreview
	 * runs for selected == i, for i from 0 through 43.
	 */
	private String[] filterNames;
	/**
	 * Index into icons and titles. In mode 3 it is also the filter number that paint, the key
	 * handlers and updatePreview all switch on.
	 */
	private byte selected = 0;
	/**
	 * Recomputed on every grid paint as the number of cells per row. Up and down move selected by
	 * this amount, so it stays 0 until the first paint.
	 */
	private int columns;
	/**
	 * Toggled by '*' in mode 3. While set, the arrow keys move the preview instead of changing the
	 * selection or a value, and the header shows a fixed text.
	 */
	private boolean panning = false;
	/**
	 * When true, the filter reads from and writes to the editor's current layer instead of
	 * icons[0] and the main canvas.
	 */
	private boolean useLayer = false;
	/**
	 * Set by updatePreview for rotate and skew when no selection is active. applyFilter then takes
	 * the canvas size from the preview.
	 */
	private boolean sizeFromResult = false;
	private int mode;
	/**
	 * Last result of updatePreview. It stays null until the first computation. paint draws it
	 * centred on previewX/previewY when live preview is on.
	 */
	private Image preview = null;
	/**
	 * Rebuilt whenever the source changes: on the '#' toggle, and after a result is applied with
	 * '5' or through the layer path.
	 */
	private ImageFilter filter;
	/**
	 * Channel flags for filter 10. '1' toggles red, up toggles green and '3' toggles blue, and all
	 * three are passed to maskChannels.
	 */
	private boolean redChannel;
	private boolean greenChannel;
	private boolean blueChannel;
	/**
	 * Filter 36 passes 2 to flip when this is true and 1 otherwise. Key '7' toggles it.
	 */
	private boolean flipHorizontal = true;
	/**
	 * Operands for filters 14, 12, 13 and 11, passed to applyOperation codes 3, 1, 2 and 0. The
	 * arrow keys keep them in 0..255, while a slider drag can reach 256.
	 */
	private int plusValue;
	private int xorValue;
	private int orValue;
	private int minusValue;
	/**
	 * Per-channel shifts for filter 15, each in -255..255. Red moves with 1/7, green with up/down
	 * and blue with 3/9.
	 */
	private int shiftRed;
	private int shiftGreen;
	private int shiftBlue;
	/**
	 * Per-channel offsets for filter 21, passed to linearTransform with a scale of 1.0. They use
	 * the same keys and range as the shifts.
	 */
	private int offsetRed;
	private int offsetGreen;
	private int offsetBlue;
	/**
	 * Filter 25 value in 1..256, passed to ImageOps.reduceLevels.
	 */
	private int levels = 256;
	/**
	 * Filter 27 value in 1..25.
	 */
	private int strength = 1;
	/**
	 * Filter 22 contrast per channel, in -150..150. It is divided by 10 before use, so the default
	 * 50 gives a scale of 5.0.
	 */
	private int contrastRed = 50;
	private int contrastGreen = 50;
	private int contrastBlue = 50;
	/**
	 * Filter 32 picks convolve kernel 20 + kernelIndex, so 0..4 selects 20..24.
	 */
	private int kernelIndex = 0;
	/**
	 * Filter 16 angle in whole degrees, 0..359, converted to radians in updatePreview.
	 */
	private int rotationDegrees;
	/**
	 * Filter 33 hue shift, 0..359.
	 */
	private int hueShift = 1;
	/**
	 * Skews are stored in 0..90 with 45 meaning none. Both the hint and the ImageOps call use the
	 * value minus 45, so the effective range is -45..45.
	 */
	private double verticalSkew = 45.0;
	private double horizontalSkew = 45.0;
	/**
	 * Filter 37 value in 0..400, with 200 as the neutral point; updatePreview passes adjustAmount
	 * - 200.
	 */
	private int adjustAmount = 200;
	/**
	 * Filter 40 value in 1..24. The block size passed to mosaic, and shown in the hint, is
	 * mosaicSize + 1.
	 */
	private int mosaicSize = 7;
	/**
	 * Filter 42 value in 0..100, with 50 as the neutral point.
	 */
	private int levelAmount = 50;
	/**
	 * Filter 43 parameters. The angle runs -45..45 on 1/7, the size 2..202 on the arrows and the
	 * gap 1..20 on 3/9.
	 */
	private int tileAngle = 45;
	private int tileSize = 25;
	private int tileGap = 5;
	/**
	 * Filter 7 operand (applyOperation code 4), 0..255 on the arrows.
	 */
	private int thresholdValue = 128;
	/**
	 * Filter 39 box-blur radius, 0..100.
	 */
	private int blurRadius = 10;
	/**
	 * Filter 8 operand (applyOperation code 5), 1..255 on the arrows.
	 */
	private int intensityValue = 64;
	/**
	 * Passed as the inclusive max to the wrap helpers, so colorMode cycles 0..8 and fillMode
	 * cycles 0..4.
	 */
	private byte colorModeCount = 8;
	private byte fillModeCount = 4;
	// filter indices (1-based) that can be used as a brush in mode 1
	private byte[] brushFilters = {1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 15, 17, 18, 19, 20, 21, 24, 25, 26, 27, 28, 29, 30, 31, 32,
			34};
	/**
	 * Starts true, so the first settled paint builds a preview. keyReleased and pointerReleased
	 * set it, and paint clears it after recomputing.
	 */
	private boolean previewDirty = true;
	/**
	 * Time of the last key or pointer release. paint waits until it is more than 1000 ms old
	 * before recomputing a slider filter.
	 */
	private long lastInputTime;

	/**
	 * Leaves mode at 0 and filter and filterNames at null, so only the icon-grid paths of paint
	 * and the key handlers apply.
	 */
	public FilterCanvas()
	{
		this.setFullScreenMode(true);
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		previewX = screenWidth / 2;
		previewY = screenHeight / 2;
		// Keeps the shared array reference itself, unlike the three-argument constructor, which
		// copies into a new array.
		icons = PPM.instance.toolIcons;
		titles = PPM.instance.editorCanvas.toolNames;
	}

	/**
	 * The starting selection comes from the editor's current tool (mode 1) or shape (mode 2). Mode
	 * 3 builds the filter on images[0], so images must not be empty there.
	 */
	public FilterCanvas(Image[] images, String[] names, int mode)
	{
		this.setFullScreenMode(true);
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		previewX = screenWidth / 2;
		previewY = screenHeight / 2;
		// These 44 labels line up with updatePreview's branches 0..43. For example, index 12 is
		// "XOR", the label for applyOperation(1, xorValue).
		filterNames = new String[]{
				ScreenLayout.texts[68], ScreenLayout.texts[69], ScreenLayout.texts[70], ScreenLayout.texts[71],
				ScreenLayout.texts[72], ScreenLayout.texts[21], ScreenLayout.texts[73], ScreenLayout.texts[74], ScreenLayout.texts[75],
				ScreenLayout.texts[76], ScreenLayout.texts[77],
				ScreenLayout.texts[78] + "-", "XOR", "OR",
				ScreenLayout.texts[78] + "+",
				ScreenLayout.texts[79] + " RGB", ScreenLayout.texts[111],
				ScreenLayout.texts[112], ScreenLayout.texts[76] + " 2",
				ScreenLayout.texts[113] + " 1", ScreenLayout.texts[114],
				ScreenLayout.texts[115], ScreenLayout.texts[116], ScreenLayout.texts[118] + " 1",
				ScreenLayout.texts[118] + " 2", ScreenLayout.texts[119],
				ScreenLayout.texts[74], ScreenLayout.texts[21] + " 1",
				ScreenLayout.texts[21] + " 2", ScreenLayout.texts[134],
				ScreenLayout.texts[135], ScreenLayout.texts[113] + " 2",
				ScreenLayout.texts[99], ScreenLayout.texts[136],
				ScreenLayout.texts[141] + " " + ScreenLayout.texts[102],
				ScreenLayout.texts[141] + " " + ScreenLayout.texts[103],
				ScreenLayout.texts[143], ScreenLayout.texts[147], "Fractal Julia", "Box Blur", ScreenLayout.texts[96],
				ScreenLayout.texts[95], ScreenLayout.texts[164], "Tile"
		};
		// Fresh arrays are filled by the arraycopy calls below, so later changes to the caller's
		// arrays do not reach this canvas.
		icons = new Image[images.length];
		titles = new String[names.length];
		this.mode = mode;

		if (mode == 1)
		{
			selected = EditorCanvas.toolIndex;
		}

		if (mode == 2)
		{
			selected = EditorCanvas.shapeIndex;
		}

		if (mode == 3)
		{
			filter = new ImageFilter(images[0]);
		}

		System.arraycopy(images, 0, icons, 0, images.length);
		System.arraycopy(names, 0, titles, 0, names.length);
	}

	/**
	 * Clears the screen and then draws, depending on mode, the settings line for the selected
	 * tool, the filter preview with its hint and slider, or the icon grid. The header and the
	 * footer are drawn last, over everything else.
	 */
	public final void paint(Graphics g)
	{
		// Re-requested on every paint so the canvas stays full-screen even after another
		// displayable was shown.
		this.setFullScreenMode(true);
		g.setColor(AppState.backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Each tool with settings gets one info line two bar heights above the bottom. It names
		// the keys that keyPressed handles for that tool, such as 7/9 or 1/3.
		if (mode == 1)
		{
			if (selected == 0 || selected == 3)
			{
				// For tools 0 and 3, keys 7 and 9 do not step a value; they open BrushSizeScreen.
				BarRenderer.drawInfoLine(g,
						ScreenLayout.texts[13] + " (7,9):",
						String.valueOf(EditorCanvas.brushSize), "",
						0, screenHeight - 2 * BarRenderer.getBarHeight());
			}

			if (selected == 10)
			{
				// The suffix appears only when shapes are unfilled. Both 7 and 9 toggle
				// shapeFilled.
				String suffix = EditorCanvas.shapeFilled ? "" : " " + ScreenLayout.texts[139];
				BarRenderer.drawInfoLine(g, "(7-,9+):",
						ScreenLayout.texts[20] + suffix, "",
						0, screenHeight - 2 * BarRenderer.getBarHeight());
			}

			if (selected == 11)
			{
				// brushFilters holds 1-based filter numbers, so the label index is one less. For
				// example, filterBrushIndex 9 gives brushFilters[9] = 12, and so filterNames[11].
				BarRenderer.drawInfoLine(g,
						ScreenLayout.texts[32] + " (1<,9+):",
						String.valueOf(EditorCanvas.stampSize),
						filterNames[brushFilters[EditorCanvas.filterBrushIndex] - 1],
						0, screenHeight - 2 * BarRenderer.getBarHeight());
			}

			if (selected == 14)
			{
				// Only modes 0..2 have names; higher modes fall back to the number itself. Key 3
				// opens MultiColorScreen, as the third text says.
				String colorModeName = String.valueOf(EditorCanvas.colorMode);

				switch (EditorCanvas.colorMode)
				{
				case 0:
					colorModeName = ScreenLayout.texts[102];
					break;

				case 1:
					colorModeName = ScreenLayout.texts[103];
					break;

				case 2:
					colorModeName = ScreenLayout.texts[137];
					break;

				default:
					break;
				}

				BarRenderer.drawInfoLine(g,
						ScreenLayout.texts[24] + ":",
						colorModeName, "3 - MultiColor",
						0, screenHeight - 2 * BarRenderer.getBarHeight());
			}

			if (selected == 23)
			{
				// Covers every value 0..4 that fillMode can take, since fillModeCount is an
				// inclusive bound.
				String fillModeName = "";

				switch (EditorCanvas.fillMode)
				{
				case 0:
					fillModeName = ScreenLayout.texts[160];
					break;

				case 1:
					fillModeName = ScreenLayout.texts[161];
					break;

				case 2:
					fillModeName = ScreenLayout.texts[24] + " " + ScreenLayout.texts[162];
					break;

				case 3:
					fillModeName = ScreenLayout.texts[24] + " " + ScreenLayout.texts[102];
					break;

				case 4:
					fillModeName = ScreenLayout.texts[24] + " " + ScreenLayout.texts[103];
					break;

				default:
					break;
				}

				BarRenderer.drawInfoLine(g,
						ScreenLayout.texts[159] + ":",
						fillModeName, "",
						0, screenHeight - 2 * BarRenderer.getBarHeight());
			}

			if (selected == 13)
			{
				BarRenderer.drawInfoLine(g,
						ScreenLayout.texts[104] + " (7-,9+):",
						String.valueOf(EditorCanvas.stepSize), "",
						0, screenHeight - 2 * BarRenderer.getBarHeight());
			}

			if (selected == 4 || selected == 5)
			{
				BarRenderer.drawInfoLine(g,
						ScreenLayout.texts[105] + " (7-,9+):",
						String.valueOf(EditorCanvas.shapeAmount), "",
						0, screenHeight - 2 * BarRenderer.getBarHeight());
			}

			if (selected == 6 || selected == 7)
			{
				BarRenderer.drawInfoLine(g,
						ScreenLayout.texts[105] + " (1,7-,3,9+):",
						String.valueOf(EditorCanvas.startAngle),
						String.valueOf(EditorCanvas.endAngle),
						0, screenHeight - 2 * BarRenderer.getBarHeight());
			}

			if (selected == 18)
			{
				BarRenderer.drawInfoLine(g,
						ScreenLayout.texts[32] + " (7-,9+):",
						String.valueOf(EditorCanvas.penSize), "",
						0, screenHeight - 2 * BarRenderer.getBarHeight());
			}

			if (selected == 21)
			{
				// sprayLevel is kept in 2..20 and shown with 10 subtracted, so the user sees
				// -8..10.
				BarRenderer.drawInfoLine(g,
						ScreenLayout.texts[32] + " (7-,9+):",
						String.valueOf(EditorCanvas.sprayLevel - 10), "",
						0, screenHeight - 2 * BarRenderer.getBarHeight());
			}

			if (selected == 22)
			{
				// Key 1 toggles patternEnabled, and 7/9 step patternCount within 1..10.
				BarRenderer.drawInfoLine(g,
						ScreenLayout.texts[158] + "/" + ScreenLayout.texts[147] + " (1/7-,9+):",
						String.valueOf(EditorCanvas.patternEnabled),
						String.valueOf(EditorCanvas.patternCount),
						0, screenHeight - 2 * BarRenderer.getBarHeight());
			}
		}

		// Every shape except index 1 has a size that 7/9 change.
		if (mode == 2 && selected != 1)
		{
			BarRenderer.drawInfoLine(g,
					ScreenLayout.texts[32] + " (7-,9+):",
					String.valueOf(EditorCanvas.shapeSize), "",
					0, screenHeight - 2 * BarRenderer.getBarHeight());
		}

		// In mode 3, paint also drives the delayed recompute for slider filters.
		if (mode == 3)
		{
			if (AppState.livePreview)
			{
				// filters without a slider are recomputed on every paint, slider filters once input has settled
				if (selected != 7 && selected != 8 && (selected < 11 || selected > 16) && (selected < 19 || selected > 22)
						&& selected != 25 && selected != 27 && (selected < 32 || selected > 35)
						&& (selected < 37 || selected > 40) && (selected < 42 || selected > 43))
				{
					updatePreview();
				}
				else
				{
					// Example: a key released at time t leaves the old preview on every paint
					// until t+1000. The first paint after that recomputes and clears previewDirty.
					if (previewDirty && System.currentTimeMillis() - lastInputTime > 1000L)
					{
						updatePreview();
						previewDirty = false;
					}

					// Requesting another paint keeps this branch polling, so the idle timer is
					// checked again even when no input arrives.
					repaint();
				}

				// The preview is drawn only while live preview is on. With it off, applying still
				// recomputes first, because applyFilter and the '5' path test
				// !AppState.livePreview.
				g.drawImage(preview, previewX, previewY, Graphics.HCENTER | Graphics.VCENTER);
			}

			// Single-value filters show the keys and the current value. Filters 15, 21, 22 and 43
			// show their three values instead.
			if (selected == 7)
			{
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(thresholdValue), "");
			}
			else if (selected == 8)
			{
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(intensityValue), "");
			}
			else if (selected == 10)
			{
				BarRenderer.drawHint(g, "1-Red,2-Green,3-Blue", "", "");
			}
			else if (selected == 11)
			{
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(minusValue), "");
			}
			else if (selected == 12)
			{
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(xorValue), "");
			}
			else if (selected == 13)
			{
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(orValue), "");
			}
			else if (selected == 14)
			{
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(plusValue), "");
			}
			else if (selected == 15)
			{
				BarRenderer.drawHint(g, String.valueOf(shiftRed), String.valueOf(shiftGreen), String.valueOf(shiftBlue));
			}
			else if (selected == 16)
			{
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(rotationDegrees), "");
			}
			else if (selected == 21)
			{
				BarRenderer.drawHint(g, String.valueOf(offsetRed), String.valueOf(offsetGreen), String.valueOf(offsetBlue));
			}
			else if (selected == 22)
			{
				BarRenderer.drawHint(g, String.valueOf(contrastRed), String.valueOf(contrastGreen), String.valueOf(contrastBlue));
			}
			else if (selected == 25)
			{
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(levels), "");
			}
			else if (selected == 27)
			{
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(strength), "");
			}
			else if (selected == 32)
			{
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(kernelIndex), "");
			}
			else if (selected == 33)
			{
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(hueShift), "");
			}
			else if (selected == 34)
			{
				// Shown relative to 45, so the neutral skew reads 0.0.
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(horizontalSkew - 45.0), "");
			}
			else if (selected == 35)
			{
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(verticalSkew - 45.0), "");
			}
			else if (selected == 36)
			{
				BarRenderer.drawHint(g, "7", flipHorizontal ? ScreenLayout.texts[102] : ScreenLayout.texts[103], "");
			}
			else if (selected == 37)
			{
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(adjustAmount - 200), "");
			}
			else if (selected == 39)
			{
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(blurRadius), "");
			}
			else if (selected == 40)
			{
				// Shown as mosaicSize + 1 to match the block size passed to ImageOps.mosaic.
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(mosaicSize + 1), "");
			}
			else if (selected == 42)
			{
				BarRenderer.drawHint(g, "2+,8-", String.valueOf(levelAmount - 50), "");
			}
			else if (selected == 43)
			{
				BarRenderer.drawHint(g, String.valueOf(tileAngle), String.valueOf(tileSize), String.valueOf(tileGap));
			}

			// Each slider gets the current value and its maximum. The three-value filters have no
			// slider. The skews are cast to int, so half-degree steps do not move their slider.
			switch (selected)
			{
			case 7:
				BarRenderer.drawSlider(g, thresholdValue, 256);
				break;

			case 8:
				BarRenderer.drawSlider(g, intensityValue, 255);
				break;

			case 11:
				BarRenderer.drawSlider(g, minusValue, 256);
				break;

			case 12:
				BarRenderer.drawSlider(g, xorValue, 256);
				break;

			case 13:
				BarRenderer.drawSlider(g, orValue, 256);
				break;

			case 14:
				BarRenderer.drawSlider(g, plusValue, 256);
				break;

			case 16:
				BarRenderer.drawSlider(g, rotationDegrees, 360);
				break;

			case 25:
				BarRenderer.drawSlider(g, levels, 256);
				break;

			case 27:
				BarRenderer.drawSlider(g, strength, 25);
				break;

			case 32:
				BarRenderer.drawSlider(g, kernelIndex, 4);
				break;

			case 33:
				BarRenderer.drawSlider(g, hueShift, 360);
				break;

			case 34:
				BarRenderer.drawSlider(g, (int) horizontalSkew, 90);
				break;

			case 35:
				BarRenderer.drawSlider(g, (int) verticalSkew, 90);
				break;

			case 37:
				BarRenderer.drawSlider(g, adjustAmount, 400);
				break;

			case 39:
				BarRenderer.drawSlider(g, blurRadius, 100);
				break;

			case 40:
				BarRenderer.drawSlider(g, mosaicSize, 24);
				break;

			case 42:
				BarRenderer.drawSlider(g, levelAmount, 100);
				break;

			default:
				break;
			}
		}
		else
		{
			// Grid for modes 0, 1 and 2. index walks icons in row order and stops growing once
			// every icon is drawn.
			int index = 0;
			int barHeight = BarRenderer.getBarHeight();

			// Every cell uses the size of icons[0], so all icons are laid out as if they had that
			// size. Only rows that fit between the bars are drawn.
			for (int y = barHeight * 2; y < screenHeight - barHeight * 2; y += icons[0].getHeight() + 5)
			{
				// Reset on each row. After the last row it holds the number of cells per row,
				// which keyPressed uses to move up and down.
				columns = 0;

				// The loop stops once an icon would no longer fit before the right margin.
				// Example: width 240 and icon width 32 give x = 5, 42, 79, 116, 153, 190, so 6
				// columns.
				for (int x = 5; x < screenWidth - 5 - icons[0].getWidth(); x += icons[0].getWidth() + 5)
				{
					// The frame uses the selected icon's own size and is drawn before the cell
					// contents.
					if (selected == index)
					{
						g.setColor(AppState.selectionColor);
						g.drawRect(x - 1, y - 1, 1 + icons[selected].getWidth(), 1 + icons[selected].getHeight());
					}

					if (index < icons.length)
					{
						// Unselected cells get a fixed gradient and a dimmed icon. The selected
						// cell uses the theme gradient and the icon unchanged.
						if (selected != index)
						{
							BarRenderer.fillGradient(g, 4802889, 11447982, x, y, icons[index].getWidth(), icons[index].getHeight());
							g.drawImage(ImageOps.dim(icons[index], 0), x, y, Graphics.TOP | Graphics.LEFT);
						}
						else
						{
							BarRenderer.fillGradient(g, AppState.gradientStart, AppState.gradientEnd, x, y,
									icons[index].getWidth(), icons[index].getHeight());
							g.drawImage(icons[index], x, y, Graphics.TOP | Graphics.LEFT);
						}

						index++;
					}

					columns++;
				}
			}
		}

		// While panning, the header shows a fixed text. Otherwise it shows the 1-based number and
		// the title, such as "8. " plus titles[7].
		if (panning)
		{
			BarRenderer.drawHeader(g, ScreenLayout.texts[117]);
		}
		else
		{
			BarRenderer.drawHeader(g,
					String.valueOf(selected + 1) + ". " + titles[selected]);
		}

		// The footer labels match the soft keys handled in keyPressed and the corner taps handled
		// in pointerPressed.
		BarRenderer.drawFooter(g, ScreenLayout.texts[5], ScreenLayout.texts[47]);
	}

	/**
	 * Works as two if-chains. The first handles arrows and number keys, the second handles '#',
	 * '*', fire, soft keys, '0' and '5', and repaint runs after both.
	 */
	public final void keyPressed(int keyCode)
	{
		// MIDP game actions: 1 up, 2 left, 5 right, 6 down, 8 fire.
		int gameAction = getGameAction(keyCode);

		// While panning, only the arrows take effect in this first chain, so 1/3/7/9 are ignored.
		// The second chain still runs.
		if (panning)
		{
			// Each press moves the preview by a third of half the source size. Example: a
			// 120-pixel-wide source gives a step of 20.
			int halfWidth = icons[0].getWidth() / 2;
			int halfHeight = icons[0].getHeight() / 2;
			int margin = 2 * BarRenderer.getBarHeight();
			int stepX = halfWidth / 3;
			int stepY = halfHeight / 3;

			// moves the preview, stopping at the screen edge
			if (gameAction == 1 && previewY < halfHeight)
			{
				// Up moves the centre down, but only while the image's top edge is above the
				// screen, and it clamps at halfHeight. Example: screen 320 and source 400 give 160
				// to 200, not 226.
				previewY = previewY + stepY < halfHeight ? previewY + stepY : previewY + (halfHeight - previewY);
			}
			else if (gameAction == 6 && previewY > screenHeight - margin - halfHeight)
			{
				previewY = previewY - stepY > screenHeight - margin - halfHeight
						? previewY - stepY
						: previewY + (screenHeight - margin - halfHeight - previewY);
			}
			else if (gameAction == 2 && previewX < halfWidth)
			{
				previewX = previewX + stepX < halfWidth ? previewX + stepX : previewX + (halfWidth - previewX);
			}
			else if (gameAction == 5 && previewX > screenWidth - margin - halfWidth)
			{
				previewX = previewX - stepX > screenWidth - margin - halfWidth
						? previewX - stepX
						: previewX + (screenWidth - margin - halfWidth - previewX);
			}
		}
		else if (gameAction == 5)
		{
			// Left and right cycle through every icon and wrap at both ends. In mode 3 this is how
			// another filter is chosen.
			selected++;

			if (selected >= icons.length)
			{
				selected = 0;
			}
		}
		else if (gameAction == 2)
		{
			selected--;

			if (selected < 0)
			{
				selected = (byte) (icons.length - 1);
			}
		}
		else if (gameAction == 6 && mode != 3)
		{
			// Down moves one row only if a cell exists there; otherwise the selection stays put.
			if (selected + columns < icons.length)
			{
				selected += columns;
			}
		}
		else if (gameAction == 1 && mode != 3)
		{
			if (selected - columns >= 0)
			{
				selected -= columns;
			}
		}
		else if (gameAction == 1 && mode == 3)
		{
			// In mode 3, up raises the selected filter's value by one step, and the wrap helpers
			// jump to the minimum past the maximum.
			if (selected == 7)
			{
				thresholdValue = wrapIncrement(thresholdValue, 255, 0, 1);
			}
			else if (selected == 8)
			{
				intensityValue = wrapIncrement(intensityValue, 255, 1, 1);
			}
			else if (selected == 10)
			{
				// Up toggles the green flag. Down has no case for filter 10.
				greenChannel = !greenChannel;
			}
			else if (selected == 11)
			{
				minusValue = wrapIncrement(minusValue, 255, 0, 1);
			}
			else if (selected == 12)
			{
				xorValue = wrapIncrement(xorValue, 255, 0, 1);
			}
			else if (selected == 13)
			{
				orValue = wrapIncrement(orValue, 255, 0, 1);
			}
			else if (selected == 14)
			{
				plusValue = wrapIncrement(plusValue, 255, 0, 1);
			}
			else if (selected == 15)
			{
				shiftGreen = wrapIncrement(shiftGreen, 255, -255, 1);
			}
			else if (selected == 16)
			{
				rotationDegrees = wrapIncrement(rotationDegrees, 359, 0, 1);
			}
			else if (selected == 21)
			{
				offsetGreen = wrapIncrement(offsetGreen, 255, -255, 1);
			}
			else if (selected == 22)
			{
				// The contrast range is -150..150, which gives a scale of -15..15 after the
				// division by 10.
				contrastGreen = wrapIncrement(contrastGreen, 150, -150, 1);
			}
			else if (selected == 25)
			{
				// levels runs 1..256 here, one above the 255 used by the operand filters.
				levels = wrapIncrement(levels, 256, 1, 1);
			}
			else if (selected == 27)
			{
				strength = wrapIncrement(strength, 25, 1, 1);
			}
			else if (selected == 32)
			{
				kernelIndex = wrapIncrement(kernelIndex, 4, 0, 1);
			}
			else if (selected == 33)
			{
				hueShift = wrapIncrement(hueShift, 359, 0, 1);
			}
			else if (selected == 34)
			{
				// Skews move in half-degree steps within 0..90.
				horizontalSkew = wrapIncrementAngle(horizontalSkew, 90.0, 0.0, 0.5);
			}
			else if (selected == 35)
			{
				verticalSkew = wrapIncrementAngle(verticalSkew, 90.0, 0.0, 0.5);
			}
			else if (selected == 37)
			{
				adjustAmount = wrapIncrement(adjustAmount, 400, 0, 1);
			}
			else if (selected == 39)
			{
				blurRadius = wrapIncrement(blurRadius, 100, 0, 1);
			}
			else if (selected == 40)
			{
				mosaicSize = wrapIncrement(mosaicSize, 24, 1, 1);
			}
			else if (selected == 42)
			{
				levelAmount = wrapIncrement(levelAmount, 100, 0, 1);
			}
			else if (selected == 43)
			{
				// Tile size steps within 2..202; angle and gap are on the number keys.
				tileSize = wrapIncrement(tileSize, 202, 2, 1);
			}
		}
		else if (gameAction == 6 && mode == 3)
		{
			if (selected == 7)
			{
				thresholdValue = wrapDecrement(thresholdValue, 255, 0, 1);
			}
			else if (selected == 8)
			{
				intensityValue = wrapDecrement(intensityValue, 255, 1, 1);
			}
			else if (selected == 11)
			{
				minusValue = wrapDecrement(minusValue, 255, 0, 1);
			}
			else if (selected == 12)
			{
				xorValue = wrapDecrement(xorValue, 255, 0, 1);
			}
			else if (selected == 13)
			{
				orValue = wrapDecrement(orValue, 255, 0, 1);
			}
			else if (selected == 14)
			{
				plusValue = wrapDecrement(plusValue, 255, 0, 1);
			}
			else if (selected == 15)
			{
				shiftGreen = wrapDecrement(shiftGreen, 255, -255, 1);
			}
			else if (selected == 16)
			{
				rotationDegrees = wrapDecrement(rotationDegrees, 359, 0, 1);
			}
			else if (selected == 21)
			{
				offsetGreen = wrapDecrement(offsetGreen, 255, -255, 1);
			}
			else if (selected == 22)
			{
				contrastGreen = wrapDecrement(contrastGreen, 150, -150, 1);
			}
			else if (selected == 25)
			{
				levels = wrapDecrement(levels, 256, 1, 1);
			}
			else if (selected == 27)
			{
				strength = wrapDecrement(strength, 25, 1, 1);
			}
			else if (selected == 32)
			{
				kernelIndex = wrapDecrement(kernelIndex, 4, 0, 1);
			}
			else if (selected == 33)
			{
				hueShift = wrapDecrement(hueShift, 359, 0, 1);
			}
			else if (selected == 34)
			{
				horizontalSkew = wrapDecrementAngle(horizontalSkew, 90.0, 0.0, 0.5);
			}
			else if (selected == 35)
			{
				verticalSkew = wrapDecrementAngle(verticalSkew, 90.0, 0.0, 0.5);
			}
			else if (selected == 37)
			{
				adjustAmount = wrapDecrement(adjustAmount, 400, 0, 1);
			}
			else if (selected == 39)
			{
				blurRadius = wrapDecrement(blurRadius, 100, 0, 1);
			}
			else if (selected == 40)
			{
				mosaicSize = wrapDecrement(mosaicSize, 24, 1, 1);
			}
			else if (selected == 42)
			{
				levelAmount = wrapDecrement(levelAmount, 100, 0, 1);
			}
			else if (selected == 43)
			{
				tileSize = wrapDecrement(tileSize, 202, 2, 1);
			}
		}
		else if (keyCode == 49)
		{
			// Key '1' (code 49). In mode 1 it lowers the end angle, steps the brush filter back or
			// toggles the pattern. In mode 3 it toggles red or raises the red-side value.
			if (mode == 1)
			{
				if (selected == 6 || selected == 7)
				{
					EditorCanvas.endAngle = wrapDecrement(EditorCanvas.endAngle, 360, 0, 1);
				}
				else if (selected == 11)
				{
					// Steps through positions in brushFilters, 0..length-1, not through filter
					// numbers.
					EditorCanvas.filterBrushIndex = wrapDecrement(EditorCanvas.filterBrushIndex, brushFilters.length - 1, 0, 1);
				}
				else if (selected == 22)
				{
					EditorCanvas.patternEnabled = !EditorCanvas.patternEnabled;
				}
			}
			else if (mode == 3)
			{
				if (selected == 10)
				{
					redChannel = !redChannel;
				}
				else if (selected == 15)
				{
					shiftRed = wrapIncrement(shiftRed, 255, -255, 1);
				}
				else if (selected == 21)
				{
					offsetRed = wrapIncrement(offsetRed, 255, -255, 1);
				}
				else if (selected == 22)
				{
					contrastRed = wrapIncrement(contrastRed, 150, -150, 1);
				}
				else if (selected == 43)
				{
					tileAngle = wrapIncrement(tileAngle, 45, -45, 1);
				}
			}
		}
		else if (keyCode == 51)
		{
			// Key '3' (code 51) mirrors '1' for the other end, or for the blue channel.
			if (mode == 1)
			{
				if (selected == 11)
				{
					EditorCanvas.filterBrushIndex = wrapIncrement(EditorCanvas.filterBrushIndex, brushFilters.length - 1, 0, 1);
				}
				else if (selected == 6 || selected == 7)
				{
					EditorCanvas.endAngle = wrapIncrement(EditorCanvas.endAngle, 360, 0, 1);
				}
				else if (selected == 14)
				{
					// Switches the display away. The repaint at the end of this method then
					// targets a canvas that is no longer shown.
					PPM.display.setCurrent(new MultiColorScreen());
				}
			}
			else if (mode == 3)
			{
				if (selected == 10)
				{
					blueChannel = !blueChannel;
				}
				else if (selected == 15)
				{
					shiftBlue = wrapIncrement(shiftBlue, 255, -255, 1);
				}
				else if (selected == 21)
				{
					offsetBlue = wrapIncrement(offsetBlue, 255, -255, 1);
				}
				else if (selected == 22)
				{
					contrastBlue = wrapIncrement(contrastBlue, 150, -150, 1);
				}
				else if (selected == 43)
				{
					tileGap = wrapIncrement(tileGap, 20, 1, 1);
				}
			}
		}
		else if (keyCode == 57)
		{
			// Key '9' (code 57) raises tool settings in modes 1 and 2, and in mode 3 lowers the
			// blue-side value or the tile gap.
			if (mode == 1)
			{
				if (selected == 18)
				{
					EditorCanvas.penSize = wrapIncrement(EditorCanvas.penSize, 100, 2, 1);
				}
				else if (selected == 21)
				{
					EditorCanvas.sprayLevel = wrapIncrement(EditorCanvas.sprayLevel, 20, 2, 1);
				}
				else if (selected == 13)
				{
					// Step size moves in tens within 10..400, for example 400 + 10 wraps to 10.
					EditorCanvas.stepSize = wrapIncrement(EditorCanvas.stepSize, 400, 10, 10);
				}
				else if (selected == 23)
				{
					// Example: fillMode 4 plus 1 gives 5, which is past fillModeCount 4, so it
					// wraps to 0.
					EditorCanvas.fillMode = (byte) wrapIncrement(EditorCanvas.fillMode, fillModeCount, 0, 1);
				}
				else if (selected == 14)
				{
					EditorCanvas.colorMode = (byte) wrapIncrement(EditorCanvas.colorMode, colorModeCount, 0, 1);
				}
				else if (selected == 22)
				{
					EditorCanvas.patternCount = wrapIncrement(EditorCanvas.patternCount, 10, 1, 1);
				}
				else if (selected == 4 || selected == 5)
				{
					EditorCanvas.shapeAmount = wrapIncrement(EditorCanvas.shapeAmount, 100, 0, 1);
				}
				else if (selected == 6 || selected == 7)
				{
					EditorCanvas.startAngle = wrapIncrement(EditorCanvas.startAngle, 360, 0, 1);
				}
				else if (selected == 11)
				{
					EditorCanvas.stampSize = wrapIncrement(EditorCanvas.stampSize, 100, 3, 1);
				}
				else if (selected == 10)
				{
					EditorCanvas.shapeFilled = !EditorCanvas.shapeFilled;
				}
				else if (selected == 0 || selected == 3)
				{
					PPM.display.setCurrent(new BrushSizeScreen());
				}
			}
			else if (mode == 2 && selected != 1)
			{
				// The cast to byte is safe here because the value never exceeds 100.
				EditorCanvas.shapeSize = (byte) wrapIncrement(EditorCanvas.shapeSize, 100, 3, 1);
			}
			else if (mode == 3)
			{
				if (selected == 15)
				{
					shiftBlue = wrapDecrement(shiftBlue, 255, -255, 1);
				}
				else if (selected == 21)
				{
					offsetBlue = wrapDecrement(offsetBlue, 255, -255, 1);
				}
				else if (selected == 22)
				{
					contrastBlue = wrapDecrement(contrastBlue, 150, -150, 1);
				}
				else if (selected == 43)
				{
					tileGap = wrapDecrement(tileGap, 20, 1, 1);
				}
			}
		}
		else if (keyCode == 55)
		{
			// Key '7' (code 55) lowers tool settings, and in mode 3 lowers the red-side values,
			// the tile angle, or toggles the flip direction.
			if (mode == 1)
			{
				if (selected == 18)
				{
					EditorCanvas.penSize = wrapDecrement(EditorCanvas.penSize, 100, 2, 1);
				}
				else if (selected == 21)
				{
					EditorCanvas.sprayLevel = wrapDecrement(EditorCanvas.sprayLevel, 20, 2, 1);
				}
				else if (selected == 7 || selected == 6)
				{
					EditorCanvas.startAngle = wrapDecrement(EditorCanvas.startAngle, 360, 0, 1);
				}
				else if (selected == 0 || selected == 3)
				{
					PPM.display.setCurrent(new BrushSizeScreen());
				}
				else if (selected == 14)
				{
					EditorCanvas.colorMode = (byte) wrapDecrement(EditorCanvas.colorMode, colorModeCount, 0, 1);
				}
				else if (selected == 4 || selected == 5)
				{
					EditorCanvas.shapeAmount = wrapDecrement(EditorCanvas.shapeAmount, 100, 0, 1);
				}
				else if (selected == 23)
				{
					EditorCanvas.fillMode = (byte) wrapDecrement(EditorCanvas.fillMode, fillModeCount, 0, 1);
				}
				else if (selected == 10)
				{
					EditorCanvas.shapeFilled = !EditorCanvas.shapeFilled;
				}
				else if (selected == 22)
				{
					EditorCanvas.patternCount = wrapDecrement(EditorCanvas.patternCount, 10, 1, 1);
				}
				else if (selected == 13)
				{
					EditorCanvas.stepSize = wrapDecrement(EditorCanvas.stepSize, 400, 10, 10);
				}
				else if (selected == 11)
				{
					EditorCanvas.stampSize = wrapDecrement(EditorCanvas.stampSize, 100, 3, 1);
				}
			}
			else if (mode == 2 && selected != 1)
			{
				EditorCanvas.shapeSize = (byte) wrapDecrement(EditorCanvas.shapeSize, 100, 3, 1);
			}
			else if (mode == 3)
			{
				if (selected == 15)
				{
					shiftRed = wrapDecrement(shiftRed, 255, -255, 1);
				}
				else if (selected == 36)
				{
					flipHorizontal = !flipHorizontal;
				}
				else if (selected == 21)
				{
					offsetRed = wrapDecrement(offsetRed, 255, -255, 1);
				}
				else if (selected == 22)
				{
					contrastRed = wrapDecrement(contrastRed, 150, -150, 1);
				}
				else if (selected == 43)
				{
					tileAngle = wrapDecrement(tileAngle, 45, -45, 1);
				}
			}
		}

		// Runs for every key, after the first chain. '#' switches the filter source only when the
		// editor has layers enabled.
		if (keyCode == 35 && mode == 3 && EditorCanvas.layersEnabled)
		{
			// switch the filter source between the current layer and the preview image
			useLayer = !useLayer;

			if (useLayer)
			{
				// The filter is built over the current layer, and later applies store their result
				// into that layer.
				filter = new ImageFilter(EditorCanvas.layer());
			}
			else
			{
				// Switching back rebuilds the filter from icons[0], the image this screen was
				// opened with.
				filter = new ImageFilter(icons[0]);
			}
		}
		else if (keyCode == 42 && mode == 3)
		{
			// Key '*' (code 42) toggles panning mode.
			panning = !panning;
		}
		else if (gameAction == 8 && keyCode != 53 || keyCode == KeyCodes.leftSoftKey)
		{
			// Reached on fire or the left soft key. Key code 53 ('5') is excluded from fire
			// because it has its own branch below. In modes 1 and 2 the choice is committed and
			// the editor is shown again.
			if (mode == 1)
			{
				EditorCanvas.toolIndex = selected;
				PPM.instance.editorCanvas.isMoving = false;
				PPM.instance.editorCanvas.isDrawing = false;
				EditorCanvas.menuVisible = false;
				PPM.display.setCurrent(PPM.instance.editorCanvas);
			}
			else if (mode == 2)
			{
				EditorCanvas.shapeIndex = selected;
				PPM.display.setCurrent(PPM.instance.editorCanvas);
			}
			else if (mode == 3)
			{
				applyFilter();
			}
		}
		else if (keyCode == 48 && mode == 3)
		{
			// Key '0' toggles the live preview. The flag lives in AppState, so the setting
			// outlasts this screen.
			AppState.livePreview = !AppState.livePreview;
		}
		else if (keyCode == 53)
		{
			// Key '5' commits the same way as fire in modes 1 and 2. In mode 3 it applies the
			// filter but stays here, so filters can be chained.
			if (mode == 1)
			{
				EditorCanvas.toolIndex = selected;
				PPM.instance.editorCanvas.isMoving = false;
				PPM.instance.editorCanvas.isDrawing = false;
				EditorCanvas.menuVisible = false;
				PPM.display.setCurrent(PPM.instance.editorCanvas);
			}
			else if (mode == 2)
			{
				EditorCanvas.shapeIndex = selected;
				PPM.display.setCurrent(PPM.instance.editorCanvas);
			}
			else if (mode == 3)
			{
				// apply the filter and keep filtering the result on this screen
				if (useLayer)
				{
					// The preview is recomputed only if it is not already current, meaning live
					// preview is off or input came since the last build.
					if (!AppState.livePreview || previewDirty)
					{
						updatePreview();
					}

					// The preview is recomputed here when live preview is off or input came since
					// it was last built.
					EditorCanvas.layers[EditorCanvas.currentLayer] = preview;
					// The filter is rebuilt on the new layer content, so the next preview filters
					// the result just stored.
					filter = new ImageFilter(EditorCanvas.layers[EditorCanvas.currentLayer]);
					updatePreview();
				}
				else
				{
					// The undo state is saved before the canvas image is replaced.
					EditorCanvas.saveUndo();

					if (!AppState.livePreview || previewDirty)
					{
						updatePreview();
					}

					Image image;

					// With a selection, a canvas-sized image receives the old canvas and then the
					// preview at the selection origin. Without one, the new canvas takes the
					// preview's size. Anchor 20 is TOP|LEFT.
					if (EditorCanvas.selectionActive)
					{
						image = Image.createImage(EditorCanvas.canvasWidth, EditorCanvas.canvasHeight);
					}
					else
					{
						image = Image.createImage(preview.getWidth(), preview.getHeight());
					}

					EditorCanvas.canvasGraphics = image.getGraphics();

					if (EditorCanvas.selectionActive)
					{
						EditorCanvas.canvasGraphics.drawImage(EditorCanvas.canvasImage, 0, 0, 20);
						EditorCanvas.canvasGraphics.drawImage(preview, AppState.selectionX, AppState.selectionY, 20);
					}
					else
					{
						EditorCanvas.canvasGraphics.drawImage(preview, 0, 0, 20);
					}

					EditorCanvas.canvasImage = image;
					EditorCanvas.canvasWidth = image.getWidth();
					EditorCanvas.canvasHeight = image.getHeight();
					// Further previews on this screen now start from the composed image.
					filter = new ImageFilter(image);
					updatePreview();
				}
			}
		}
		else if (keyCode == KeyCodes.rightSoftKey)
		{
			// The right soft key returns to the editor without applying. In mode 2 it still stores
			// the highlighted shape.
			if (mode == 1)
			{
				EditorCanvas.menuVisible = false;
				PPM.display.setCurrent(PPM.instance.editorCanvas);
			}
			else if (mode == 2)
			{
				EditorCanvas.shapeIndex = selected;
				PPM.display.setCurrent(PPM.instance.editorCanvas);
			}
			else if (mode == 3)
			{
				PPM.display.setCurrent(PPM.instance.editorCanvas);
			}
		}

		repaint();
	}

	public final void keyReleased(int keyCode)
	{
		// Any key release marks the preview stale and restarts the 1-second wait in paint.
		lastInputTime = System.currentTimeMillis();
		previewDirty = true;
	}

	public final void pointerReleased(int x, int y)
	{
		// Ends a drag on the slider. pointerDragged changes values but does not mark the preview
		// stale itself.
		lastInputTime = System.currentTimeMillis();
		previewDirty = true;
	}

	protected final void pointerDragged(int x, int y)
	{
		// The slider hit area is a strip between 90% and 95% of the width. The track starts at
		// barHeight + screenHeight/40 and is trackHeight pixels long.
		int barHeight = BarRenderer.getBarHeight();
		int trackHeight = screenHeight - barHeight * 2 - screenHeight / 20;
		// The distance from the top of the track; the top maps to the maximum value and the bottom
		// maps toward 1.
		int offset = y - (barHeight + screenHeight / 40);

		// drag on the slider along the right edge
		if (x > screenWidth - screenWidth / 10 && offset > 0 && x < screenWidth - screenWidth / 20 && offset < trackHeight)
		{
			// Each value is computed as max - offset*max/trackHeight, which gives 1..max. Example:
			// trackHeight 200 and offset 50 give a threshold of 256 - 12800/200 = 192.
			switch (selected)
			{
			case 7:
				// offset << 8 is offset*256, so this branch can reach 256, one above the arrow-key
				// maximum.
				thresholdValue = 256 - (offset << 8) / trackHeight;
				return;

			case 8:
				intensityValue = 255 - offset * 255 / trackHeight;
				return;

			case 11:
				minusValue = 256 - (offset << 8) / trackHeight;
				return;

			case 12:
				xorValue = 256 - (offset << 8) / trackHeight;
				return;

			case 13:
				orValue = 256 - (offset << 8) / trackHeight;
				return;

			case 14:
				plusValue = 256 - (offset << 8) / trackHeight;
				return;

			case 16:
				rotationDegrees = 360 - offset * 360 / trackHeight;
				return;

			case 25:
				levels = 256 - (offset << 8) / trackHeight;
				return;

			case 27:
				strength = 25 - offset * 25 / trackHeight;
				return;

			case 32:
				kernelIndex = 4 - (offset << 2) / trackHeight;
				return;

			case 33:
				hueShift = 360 - offset * 360 / trackHeight;
				return;

			case 34:
				// The skews get whole degrees from a drag, in 0..90 like the key path.
				horizontalSkew = 90 - offset * 90 / trackHeight;
				return;

			case 35:
				verticalSkew = 90 - offset * 90 / trackHeight;
				return;

			case 37:
				adjustAmount = 400 - offset * 400 / trackHeight;
				return;

			case 39:
				blurRadius = 100 - offset * 100 / trackHeight;
				return;

			case 40:
				mosaicSize = 24 - offset * 24 / trackHeight;
				return;

			case 42:
				levelAmount = 100 - offset * 100 / trackHeight;
				break;

			default:
				break;
			}
		}
	}

	protected final void pointerPressed(int x, int y)
	{
		// Taps on the bottom bar act like soft keys: the left corner is two bar heights wide, and
		// so is the right.
		int barHeight = BarRenderer.getBarHeight();

		// The left corner commits like the left soft key; in mode 3 it applies the filter and
		// returns to the editor.
		if (x < barHeight * 2 && y > screenHeight - barHeight)
		{
			if (mode == 1)
			{
				EditorCanvas.toolIndex = selected;
				EditorCanvas.menuVisible = false;
				PPM.instance.editorCanvas.isDrawing = false;
				PPM.instance.editorCanvas.isMoving = false;
				PPM.display.setCurrent(PPM.instance.editorCanvas);
			}

			if (mode == 2)
			{
				EditorCanvas.shapeIndex = selected;
				PPM.display.setCurrent(PPM.instance.editorCanvas);
			}

			if (mode == 3)
			{
				applyFilter();
				return;
			}
		}
		else if (x > screenWidth - barHeight * 2 && y > screenHeight - barHeight)
		{
			if (mode == 1)
			{
				EditorCanvas.menuVisible = false;
				PPM.display.setCurrent(PPM.instance.editorCanvas);
			}

			if (mode == 2)
			{
				EditorCanvas.shapeIndex = selected;
				PPM.display.setCurrent(PPM.instance.editorCanvas);
			}

			if (mode == 3)
			{
				PPM.display.setCurrent(PPM.instance.editorCanvas);
			}
		}
	}

	public final void keyRepeated(int keyCode)
	{
		// Held keys repeat with larger steps, for example 5 for operands, 10 for angles, 16 for
		// levels and 2.0 for skews. Any key not matched here falls through to keyPressed.
		int gameAction = getGameAction(keyCode);

		// Mode 3 arrows change values; the same arrows in other modes reach keyPressed through the
		// last else.
		if (gameAction == 1 && mode == 3)
		{
			if (selected == 7)
			{
				thresholdValue = wrapIncrement(thresholdValue, 255, 0, 5);
			}
			else if (selected == 8)
			{
				intensityValue = wrapIncrement(intensityValue, 255, 1, 5);
			}
			else if (selected == 10)
			{
				greenChannel = !greenChannel;
			}
			else if (selected == 11)
			{
				minusValue = wrapIncrement(minusValue, 255, 0, 5);
			}
			else if (selected == 12)
			{
				xorValue = wrapIncrement(xorValue, 255, 0, 5);
			}
			else if (selected == 13)
			{
				orValue = wrapIncrement(orValue, 255, 0, 5);
			}
			else if (selected == 14)
			{
				plusValue = wrapIncrement(plusValue, 255, 0, 5);
			}
			else if (selected == 15)
			{
				shiftGreen = wrapIncrement(shiftGreen, 255, -255, 5);
			}
			else if (selected == 16)
			{
				// Example: 355 + 10 = 365 is past 359, so the angle wraps to 0, not 5, because the
				// helpers reset rather than take a remainder.
				rotationDegrees = wrapIncrement(rotationDegrees, 359, 0, 10);
			}
			else if (selected == 21)
			{
				offsetGreen = wrapIncrement(offsetGreen, 255, -255, 5);
			}
			else if (selected == 22)
			{
				contrastGreen = wrapIncrement(contrastGreen, 150, -150, 5);
			}
			else if (selected == 25)
			{
				// Example: 250 + 16 = 266 is past 256, so levels wraps to 1.
				levels = wrapIncrement(levels, 256, 1, 16);
			}
			else if (selected == 27)
			{
				strength = wrapIncrement(strength, 25, 1, 2);
			}
			else if (selected == 32)
			{
				kernelIndex = wrapIncrement(kernelIndex, 4, 0, 1);
			}
			else if (selected == 33)
			{
				hueShift = wrapIncrement(hueShift, 359, 0, 10);
			}
			else if (selected == 34)
			{
				horizontalSkew = wrapIncrementAngle(horizontalSkew, 90.0, 0.0, 2.0);
			}
			else if (selected == 35)
			{
				verticalSkew = wrapIncrementAngle(verticalSkew, 90.0, 0.0, 2.0);
			}
			else if (selected == 37)
			{
				adjustAmount = wrapIncrement(adjustAmount, 400, 0, 5);
			}
			else if (selected == 39)
			{
				blurRadius = wrapIncrement(blurRadius, 100, 0, 2);
			}
			else if (selected == 40)
			{
				mosaicSize = wrapIncrement(mosaicSize, 24, 1, 2);
			}
			else if (selected == 42)
			{
				levelAmount = wrapIncrement(levelAmount, 100, 0, 2);
			}
			else if (selected == 43)
			{
				tileSize = wrapIncrement(tileSize, 202, 2, 5);
			}
		}
		else if (gameAction == 6 && mode == 3)
		{
			if (selected == 7)
			{
				thresholdValue = wrapDecrement(thresholdValue, 255, 0, 5);
			}
			else if (selected == 8)
			{
				intensityValue = wrapDecrement(intensityValue, 255, 1, 5);
			}
			else if (selected == 11)
			{
				minusValue = wrapDecrement(minusValue, 255, 0, 5);
			}
			else if (selected == 12)
			{
				xorValue = wrapDecrement(xorValue, 255, 0, 5);
			}
			else if (selected == 13)
			{
				orValue = wrapDecrement(orValue, 255, 0, 5);
			}
			else if (selected == 14)
			{
				plusValue = wrapDecrement(plusValue, 255, 0, 5);
			}
			else if (selected == 15)
			{
				shiftGreen = wrapDecrement(shiftGreen, 255, -255, 5);
			}
			else if (selected == 16)
			{
				rotationDegrees = wrapDecrement(rotationDegrees, 359, 0, 10);
			}
			else if (selected == 21)
			{
				offsetGreen = wrapDecrement(offsetGreen, 255, -255, 5);
			}
			else if (selected == 22)
			{
				contrastGreen = wrapDecrement(contrastGreen, 150, -150, 5);
			}
			else if (selected == 25)
			{
				levels = wrapDecrement(levels, 256, 1, 16);
			}
			else if (selected == 27)
			{
				strength = wrapDecrement(strength, 25, 1, 2);
			}
			else if (selected == 32)
			{
				kernelIndex = wrapDecrement(kernelIndex, 4, 0, 1);
			}
			else if (selected == 33)
			{
				hueShift = wrapDecrement(hueShift, 359, 0, 10);
			}
			else if (selected == 34)
			{
				horizontalSkew = wrapDecrementAngle(horizontalSkew, 90.0, 0.0, 2.0);
			}
			else if (selected == 35)
			{
				verticalSkew = wrapDecrementAngle(verticalSkew, 90.0, 0.0, 2.0);
			}
			else if (selected == 37)
			{
				adjustAmount = wrapDecrement(adjustAmount, 400, 0, 5);
			}
			else if (selected == 39)
			{
				blurRadius = wrapDecrement(blurRadius, 100, 0, 2);
			}
			else if (selected == 40)
			{
				mosaicSize = wrapDecrement(mosaicSize, 24, 1, 2);
			}
			else if (selected == 42)
			{
				levelAmount = wrapDecrement(levelAmount, 100, 0, 2);
			}
			else if (selected == 43)
			{
				tileSize = wrapDecrement(tileSize, 202, 2, 5);
			}
		}
		else if (keyCode == 49)
		{
			if (mode == 3)
			{
				if (selected == 15)
				{
					shiftRed = wrapIncrement(shiftRed, 255, -255, 5);
				}
				else if (selected == 21)
				{
					offsetRed = wrapIncrement(offsetRed, 255, -255, 5);
				}
				else if (selected == 22)
				{
					contrastRed = wrapIncrement(contrastRed, 150, -150, 5);
				}
				else if (selected == 43)
				{
					tileAngle = wrapIncrement(tileAngle, 45, -45, 5);
				}
			}
		}
		else if (keyCode == 51)
		{
			if (mode == 3)
			{
				if (selected == 15)
				{
					shiftBlue = wrapIncrement(shiftBlue, 255, -255, 5);
				}
				else if (selected == 21)
				{
					offsetBlue = wrapIncrement(offsetBlue, 255, -255, 5);
				}
				else if (selected == 22)
				{
					contrastBlue = wrapIncrement(contrastBlue, 150, -150, 5);
				}
				else if (selected == 43)
				{
					tileGap = wrapIncrement(tileGap, 20, 1, 2);
				}
			}
		}
		else if (keyCode == 57)
		{
			if (mode == 1)
			{
				if (selected == 18)
				{
					EditorCanvas.penSize = wrapIncrement(EditorCanvas.penSize, 100, 2, 2);
				}
			}

			if (mode == 3)
			{
				// These are separate ifs, but since selected holds a single value, at most one of
				// them runs.
				if (selected == 15)
				{
					shiftBlue = wrapDecrement(shiftBlue, 255, -255, 5);
				}

				if (selected == 21)
				{
					offsetBlue = wrapDecrement(offsetBlue, 255, -255, 5);
				}

				if (selected == 22)
				{
					contrastBlue = wrapDecrement(contrastBlue, 150, -150, 5);
				}
				else if (selected == 43)
				{
					tileGap = wrapDecrement(tileGap, 20, 1, 2);
				}
			}
		}
		else if (keyCode == 55)
		{
			if (mode == 1)
			{
				if (selected == 18)
				{
					EditorCanvas.penSize = wrapDecrement(EditorCanvas.penSize, 100, 2, 2);
				}
			}

			if (mode == 3)
			{
				if (selected == 15)
				{
					shiftRed = wrapDecrement(shiftRed, 255, -255, 5);
				}
				else if (selected == 21)
				{
					offsetRed = wrapDecrement(offsetRed, 255, -255, 5);
				}
				else if (selected == 22)
				{
					contrastRed = wrapDecrement(contrastRed, 150, -150, 5);
				}
				else if (selected == 43)
				{
					tileAngle = wrapDecrement(tileAngle, 45, -45, 5);
				}
			}
		}
		else
		{
			// Left and right, fire, soft keys and the other keys behave as on a single press, so a
			// held arrow keeps cycling the selection.
			keyPressed(keyCode);
		}
	}

	/**
	 * Commits the current filter result and returns to the editor. It is shared by fire, the left
	 * soft key and the left-corner tap.
	 */
	private void applyFilter()
	{
		// On the layer path, the result replaces the current layer, and the filter and preview are
		// rebuilt from it.
		if (useLayer)
		{
			if (!AppState.livePreview || previewDirty)
			{
				updatePreview();
			}

			EditorCanvas.layers[EditorCanvas.currentLayer] = preview;
			filter = new ImageFilter(EditorCanvas.layers[EditorCanvas.currentLayer]);
			updatePreview();
		}
		else
		{
			// The undo state is saved before any canvas fields change.
			EditorCanvas.saveUndo();

			// rotating and skewing filters change the canvas size
			if (sizeFromResult)
			{
				// The canvas size is taken from the result before composition, because rotate and
				// skew change the image size.
				EditorCanvas.canvasWidth = preview.getWidth();
				EditorCanvas.canvasHeight = preview.getHeight();
			}

			// The preview is recomputed only when live preview is off or input came since the last
			// build, so a current preview is reused.
			if (!AppState.livePreview || previewDirty)
			{
				updatePreview();
			}

			Image image;

			// This composition matches the '5' branch of keyPressed: with a selection the preview
			// is pasted over the old canvas at the selection origin, and without one it becomes
			// the canvas.
			if (EditorCanvas.selectionActive)
			{
				image = Image.createImage(EditorCanvas.canvasWidth, EditorCanvas.canvasHeight);
			}
			else
			{
				image = Image.createImage(preview.getWidth(), preview.getHeight());
			}

			EditorCanvas.canvasGraphics = image.getGraphics();

			if (EditorCanvas.selectionActive)
			{
				EditorCanvas.canvasGraphics.drawImage(EditorCanvas.canvasImage, 0, 0, 20);
				EditorCanvas.canvasGraphics.drawImage(preview, AppState.selectionX, AppState.selectionY, 20);
			}
			else
			{
				EditorCanvas.canvasGraphics.drawImage(preview, 0, 0, 20);
			}

			EditorCanvas.canvasImage = image;
			EditorCanvas.canvasWidth = image.getWidth();
			EditorCanvas.canvasHeight = image.getHeight();
		}

		// The display switches back only after the canvas fields are updated.
		PPM.display.setCurrent(PPM.instance.editorCanvas);
	}

	/**
	 * The editor's filter brush: the filter brushFilters[EditorCanvas.filterBrushIndex], with
	 * this screen's starting values, applied to area.
	 */
	public static Image brush(Image area)
	{
		// A temporary mode-3 canvas over area starts every parameter at its field default, for
		// example thresholdValue 128.
		FilterCanvas canvas = new FilterCanvas(new Image[]{area}, new String[0], 3);
		// brushFilters is 1-based. Example: filterBrushIndex 9 gives brushFilters[9] = 12, so
		// selected 11 runs applyOperation(0, minusValue = 0).
		canvas.selected = (byte) (canvas.brushFilters[EditorCanvas.filterBrushIndex] - 1);
		canvas.updatePreview();
		return canvas.preview;
	}

	/**
	 * Maps selected to one filter call and stores the result in preview. Most branches run on
	 * filter and convert the result with toImage. Branches 16, 25, 26, 34, 35, 36 and 40 read the
	 * source image directly, meaning the current layer when useLayer is set and icons[0]
	 * otherwise.
	 */
	private void updatePreview()
	{
		// 7 and 8 are tested first, so the generic branch below receives only 0..6 and 9.
		if (selected == 7)
		{
			preview = filter.toImage(filter.applyOperation(4, thresholdValue));
		}
		else if (selected == 8)
		{
			preview = filter.toImage(filter.applyOperation(5, intensityValue));
		}
		else if (selected < 10)
		{
			// Filters 0..6 and 9 pass their own number as the effect code.
			preview = filter.toImage(filter.applyEffect(selected));
		}
		else if (selected == 10)
		{
			preview = filter.toImage(filter.maskChannels(false, redChannel, greenChannel, blueChannel));
		}
		else if (selected == 11)
		{
			preview = filter.toImage(filter.applyOperation(0, minusValue));
		}
		else if (selected == 12)
		{
			preview = filter.toImage(filter.applyOperation(1, xorValue));
		}
		else if (selected == 13)
		{
			preview = filter.toImage(filter.applyOperation(2, orValue));
		}
		else if (selected == 14)
		{
			preview = filter.toImage(filter.applyOperation(3, plusValue));
		}
		else if (selected == 15)
		{
			preview = filter.toImage(filter.shiftRgb(shiftRed, shiftGreen, shiftBlue));
		}
		else if (selected == 16)
		{
			// Degrees are converted to radians with the factor π/180, so 90 becomes about 1.5708.
			preview = ImageOps.rotate(useLayer ? EditorCanvas.layers[EditorCanvas.currentLayer] : icons[0], rotationDegrees * 0.017453292500000002);
		}
		else if (selected == 17)
		{
			preview = filter.toImage(filter.applyEffect(11));
		}
		else if (selected == 18)
		{
			preview = filter.toImage(filter.applyEffect(12));
		}
		else if (selected == 19)
		{
			preview = filter.toImage(filter.detectEdges());
		}
		else if (selected == 20)
		{
			preview = filter.toImage(filter.posterize());
		}
		else if (selected == 21)
		{
			preview = filter.toImage(filter.linearTransform(1.0, offsetRed, 1.0, offsetGreen, 1.0, offsetBlue));
		}
		else if (selected == 22)
		{
			// The division is done on ints before widening, so the scale moves in whole steps:
			// 50..59 all give 5.0.
			double scaleRed = contrastRed / 10;
			double scaleGreen = contrastGreen / 10;
			double scaleBlue = contrastBlue / 10;
			// Each offset is 128 - scale*128. Example: a scale of 5.0 gives 128 - 640 = -512.
			preview = filter.toImage(filter.linearTransform(scaleRed, 128.0 - scaleRed * 128.0, scaleGreen, 128.0 - scaleGreen * 128.0,
					scaleBlue, 128.0 - scaleBlue * 128.0));
		}
		else if (selected == 23)
		{
			preview = filter.toImage(filter.applyMode((byte) 1));
		}
		else if (selected == 24)
		{
			preview = filter.toImage(filter.applyMode((byte) 0));
		}
		else if (selected == 25)
		{
			preview = ImageOps.reduceLevels(useLayer ? EditorCanvas.layers[EditorCanvas.currentLayer] : icons[0], levels);
		}
		else if (selected == 26)
		{
			preview = ImageEffects.process(useLayer ? EditorCanvas.layers[EditorCanvas.currentLayer] : icons[0]);
		}
		else if (selected == 27)
		{
			preview = filter.toImage(filter.applyStrength(strength));
		}
		else if (selected >= 28 && selected <= 31)
		{
			// Filters 28..31 pass kernels 0..3, while filter 32 passes kernels 20..24 through
			// kernelIndex.
			preview = filter.toImage(filter.convolve((byte) (selected - 28)));
		}
		else if (selected == 32)
		{
			preview = filter.toImage(filter.convolve((byte) (20 + kernelIndex)));
		}
		else if (selected == 33)
		{
			preview = filter.toImage(filter.shiftComponent(hueShift, 'H'));
		}
		else if (selected == 34)
		{
			preview = ImageOps.skewHorizontal(useLayer ? EditorCanvas.layers[EditorCanvas.currentLayer] : icons[0], horizontalSkew - 45.0);
		}
		else if (selected == 35)
		{
			preview = ImageOps.skewVertical(useLayer ? EditorCanvas.layers[EditorCanvas.currentLayer] : icons[0], verticalSkew - 45.0);
		}
		else if (selected == 36)
		{
			// Flip takes the source image directly and receives 2 for horizontal and 1 otherwise.
			preview = filter.flip(useLayer ? EditorCanvas.layers[EditorCanvas.currentLayer] : icons[0], flipHorizontal ? 2 : 1);
		}
		else if (selected == 37)
		{
			preview = filter.toImage(filter.adjust(adjustAmount - 200));
		}
		else if (selected == 38)
		{
			preview = filter.toImage(filter.fractalJulia());
		}
		else if (selected == 39)
		{
			preview = filter.toImage(filter.boxBlur(blurRadius));
		}
		else if (selected == 40)
		{
			preview = ImageOps.mosaic(useLayer ? EditorCanvas.layers[EditorCanvas.currentLayer] : icons[0], mosaicSize + 1);
		}
		else if (selected == 41)
		{
			preview = filter.toImage(filter.equalize());
		}
		else if (selected == 42)
		{
			preview = filter.toImage(filter.adjustLevel(levelAmount - 50));
		}
		else if (selected == 43)
		{
			preview = filter.toImage(filter.tile(tileAngle, tileSize, tileGap));
		}

		// Rotation and skew without a selection tell applyFilter to resize the canvas to the
		// result.
		if (!EditorCanvas.selectionActive && (selected == 34 || selected == 35 || selected == 16))
		{
			sizeFromResult = true;
		}
	}

	/**
	 * Adds i and jumps to min when the result passes max; both bounds are inclusive. Example:
	 * (253, 255, 0, 5) gives 258, so the result is 0.
	 */
	private static int wrapIncrement(int val, int max, int min, int i)
	{
		val += i;

		if (val > max)
		{
			val = min;
		}

		return val;
	}

	/**
	 * Subtracts i and jumps to max when the result drops below min. Example: (2, 255, 0, 5) gives
	 * -3, so the result is 255.
	 */
	private static int wrapDecrement(int val, int max, int min, int i)
	{
		val -= i;

		if (val < min)
		{
			val = max;
		}

		return val;
	}

	/**
	 * The bounds are fixed at 0 and 90 whatever max and min are passed; every caller passes 90.0
	 * and 0.0. Example: 89.5 + 2.0 is past 90.0, so the result is 0.0.
	 */
	private static double wrapIncrementAngle(double val, double max, double min, double i)
	{
		val += i;

		if (val > 90.0D)
		{
			val = 0.0D;
		}

		return val;
	}

	/**
	 * This mirrors wrapIncrementAngle with fixed bounds: a result below 0.0 jumps to 90.0.
	 */
	private static double wrapDecrementAngle(double val, double max, double min, double i)
	{
		val -= i;

		if (val < 0.0D)
		{
			val = 90.0D;
		}

		return val;
	}
}
