/*
 * Draws a grid maze on an Android view and turns D-pad keys, touch drags and three on-screen
 * buttons into calls on a Maze. Two bitmaps are cached. One is a random block background, rebuilt
 * whenever the view size changes. The other is a wall layer, rebuilt on a size change, when a new
 * maze is made, or when invisible mode is toggled. onDraw stacks these caches and then paints the
 * visited and trail overlays, the position marker, the buttons, the move count and the clock on
 * every frame. setMaze registers the view as the maze's listener, so the maze's move, make and
 * timer callbacks redraw the view; touch handling and the wall layer expect setMaze to have been
 * called first.
 */
package com.norvivan.android.mazefree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class MazeView extends View implements MazeListener
{
	private final String TAG = "MazeView"; 
	private Bitmap mazeLayer;
	private Bitmap backgroundLayer;
	private Canvas mazeCanvas;
	
	/**
	 * Edge length of one cell in pixels, taken from the view and maze dimensions in drawMazeLayer
	 * and capped at MAX_SIZE.
	 */
	private int size;
	private static final int MAX_SIZE = 40;
	
	/**
	 * Drag distance in pixels that produces one move; setSensitivity sets it to 20, 40 or 60.
	 */
	private int threshold = 20;
	/**
	 * Drag distance accumulated since the last move, carried between ACTION_MOVE events until it
	 * reaches threshold.
	 */
	private float dx, dy;
	private float lastX, lastY;
	private String clock = "-:--";
	/**
	 * When set, interior cells draw only walls that touch the border ring of edge cells, hiding
	 * the inner layout.
	 */
	private boolean invisible = false;
	
	private Paint defaultPaint = null;
	private Paint walls = null;
	private Paint marker = null;
	private Paint visited = null;
	private Paint solution = null;
	private Paint realBackground = null;
	private Paint clockPaint = null;
	private Paint betaPaint = null;
	private Paint movesPaint = null;
	private Paint endPaint = null;
	private Paint startPaint = null;
	private Paint backtracksPaint = null;
	private Paint blockPaint = null;
	
	private boolean showVisited = true;
	private boolean showTrail = true;
	
	private Maze maze = null;
	private MazeSettings mazeSettings;
	private int offsetX = 0, offsetY = 0;
	/**
	 * Each cell is cut into a side, middle, side band on both axes, and these are pixel offsets
	 * inside a cell; for size 40, side is 10, middle 20, innerStart 10, innerEnd 30, cellEnd 40.
	 */
	private int innerStart = 0, innerEnd = 0, cellEnd = 0, side = 0, middle = 0;

	/**
	 * Set on ACTION_DOWN over a button so the rest of that gesture is not read as a drag; all
	 * three are cleared on ACTION_UP.
	 */
	private boolean nextClick = false, settingsClick = false, backwardsClick = false;
	private boolean haptic = true; // haptic flag for the clicks

	private boolean click = false; // click sound option

	private final int hapticForce = 0;
	
	private Bitmap nextButton, backwardsButton, settingsButton;
	private Handler handler;
	
	public MazeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
		setHapticFeedbackEnabled(true);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The decoded sizes of these bitmaps also serve as the touch hit areas in onTouchEvent.
		nextButton = BitmapFactory.decodeResource(context.getResources(), R.drawable.nextbutton, options);
		backwardsButton = BitmapFactory.decodeResource(context.getResources(), R.drawable.backwardsbutton, options);
		settingsButton = BitmapFactory.decodeResource(context.getResources(), R.drawable.settingsbutton, options);
		// Created on the constructing thread; it drives the repeating move-back while the
		// backwards button is held.
		handler = new Handler();
	}
	
	public void setMaze(Maze m)
	{
		maze = m;
		// Only registers for callbacks; the wall layer for this maze is built on the next made()
		// or size change.
		maze.setMazeListener(this);
	}
	
	public void setMazeSettings(MazeSettings ms)
	{
		mazeSettings = ms;
	}
	
	private void init()
	{
		defaultPaint = new Paint();

		// visited cells
		visited = new Paint();
		// Colours are ARGB, and alpha 0x80 keeps the overlays half transparent over the
		// background.
		visited.setColor(0x80ff3030);
		
		// solution
		solution = new Paint();
		solution.setColor(0x805050ff);
		
		// marker for current solver location
		marker = new Paint();
		marker.setColor(0xffffffff);
		marker.setAntiAlias(true);
		
		walls = new Paint();
		walls.setColor(0x80000000);
		
		realBackground = new Paint();
		realBackground.setColor(0xff8dc30b);
		
		clockPaint = new Paint();
		clockPaint.setColor(0xa0ffffff);
		clockPaint.setAntiAlias(true);
		clockPaint.setTypeface(Typeface.MONOSPACE);
		clockPaint.setTextSize(100.0f);
		clockPaint.setTextAlign(Paint.Align.RIGHT);
		
		betaPaint = new Paint();
		betaPaint.setColor(0xa0ffffff);
		betaPaint.setAntiAlias(true);
		betaPaint.setTypeface(Typeface.MONOSPACE);
		betaPaint.setTextSize(40.0f);
		betaPaint.setTextAlign(Paint.Align.RIGHT);

		movesPaint = new Paint();
		movesPaint.setColor(0xa0ffffff);
		movesPaint.setAntiAlias(true);
		movesPaint.setTypeface(Typeface.MONOSPACE);
		movesPaint.setTextSize(30.0f);
		movesPaint.setTextAlign(Paint.Align.RIGHT);
		
		// Copies the moves style, then enlarges and centres it with a glow for the status words
		// over the maze.
		endPaint = new Paint(movesPaint);
		endPaint.setShadowLayer(5.0f, 0.0f, 0.0f, 0xa0ffffff);
		endPaint.setTextAlign(Paint.Align.CENTER);
		endPaint.setTextSize(75.0f);
		
		startPaint = new Paint(endPaint);
		
		backtracksPaint = new Paint();
		backtracksPaint.setColor(0xa0ffffff);
		backtracksPaint.setAntiAlias(true);
		backtracksPaint.setTypeface(Typeface.MONOSPACE);
		backtracksPaint.setTextSize(20.0f);
		backtracksPaint.setTextAlign(Paint.Align.RIGHT);

		blockPaint = new Paint();
		blockPaint.setAntiAlias(true);
		blockPaint.setPathEffect(new CornerPathEffect(3.0f));
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Focus is needed so that D-pad key events reach onKeyDown.
		requestFocus();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Takes whatever size the parent offers, whatever the spec mode, so the view fills its
		// space.
		int minWidth = MeasureSpec.getSize(widthMeasureSpec);
		int minHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(minWidth, minHeight);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The order matters: drawMazeLayer returns early unless mazeCanvas is already set for the
		// new size.
		drawBackgroundLayer(w, h);
		mazeLayer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mazeCanvas = new Canvas(mazeLayer);
		drawMazeLayer();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Nothing is drawn until a maze is attached.
		if(maze != null) drawMaze(canvas);
	}
	
	private void drawBackgroundLayer(int w, int h)
	{
		final int block = 5;
		final int square = 20;
		backgroundLayer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas backgroundCanvas = new Canvas(backgroundLayer);
		backgroundCanvas.drawRect(0, 0, getWidth(), getHeight(), realBackground);
		// Grid pitch is 25 px (a 20 px square plus a 5 px gap), with one extra block per axis; for
		// w = 480 that gives 20 columns spanning 495 px and a margin of -7, so the grid overhangs
		// both sides evenly. The same horizontal margin is used for rows.
		int xblocks = (w / (block + square)) + 1;
		int yblocks = (h / (block + square)) + 1;
		int margin = (w / 2) - (((xblocks * (square + block)) - block) / 2);
		int[] blocks = new int[xblocks * yblocks];
		for(int i = 0; i < blocks.length; i++) blocks[i] = (int)(Math.random() * 32);
		int c = 0;
		for(int i = 0; i < xblocks; i++)
		{
			for(int j = 0; j < yblocks; j++)
			{
				// The random value 0..31 becomes the alpha byte, so each square is white at most
				// about 12% opaque.
				blockPaint.setColor(blocks[c++] << 24 | 0xffffff);
				backgroundCanvas.drawRect(margin + i * (square + block), margin + j * (square + block), margin + i * (square + block) + square, margin + j * (square + block) + square, blockPaint);
			}
		}
	}
	
	private void drawMazeLayer()
	{
		if(mazeCanvas == null) return;

		// calc sizes
		if(getWidth() < getHeight())
			size = getWidth() / maze.getWidth();
		else
			size = getHeight() / maze.getHeight();
		// Example: a 480 px wide portrait view with a 15 cell wide maze gives size 32; a narrower
		// maze would be capped at 40.
		if(size > MAX_SIZE) size = MAX_SIZE;
		int width = maze.getWidth() * size;
		int height = maze.getHeight() * size;
		// Centres the maze; any leftover pixels from integer division split between the two
		// margins.
		offsetX = getWidth() / 2 - width / 2;
		offsetY = getHeight() / 2 - height / 2;
		side = size / 4;
		middle = size - side * 2;
		innerStart = side;
		innerEnd = side + middle;
		cellEnd = side + middle + side;
		
		// calculate grid of lines (walls)
		// directions: 0 north, 1 east, 2 south, 3 west
		Node[] nodes = maze.getNodes();
		// SRC mode replaces every pixel, alpha included, so the previous maze's walls are wiped to
		// transparent.
		mazeCanvas.drawColor(0x00000000, PorterDuff.Mode.SRC);
		for(int i = 0; i < nodes.length; i++)
		{
			int xc = nodes[i].getX();
			int yc = nodes[i].getY();
			int x = xc * size + offsetX;
			int y = yc * size + offsetY;
			// Edge cells form a border ring with no walls of their own. Each one draws only the
			// strip facing inward, so the outer row and column of real cells get their outer
			// boundary.
			if(nodes[i].isEdge())
			{
				// edges don't have walls, and other rows/columns cell walls must be marked
				if(nodes[i].isLeftEdge())
				{
					if(!nodes[i].isTopEdge())
						mazeCanvas.drawRect(innerEnd + x, y, cellEnd + x, innerStart + y, walls);
					if(!nodes[i].isBottomEdge())
						mazeCanvas.drawRect(innerEnd + x, innerEnd + y, cellEnd + x, cellEnd + y, walls);
					// A left-edge cell connected east leaves that middle segment open, which gives
					// a gap in the boundary.
					if(!nodes[i].isConnected(Node.E) && !nodes[i].isTopEdge() && !nodes[i].isBottomEdge())
						mazeCanvas.drawRect(innerEnd + x, innerStart + y, cellEnd + x, innerEnd + y, walls);
				}
				else if(nodes[i].isRightEdge())
				{
					if(!nodes[i].isTopEdge())
						mazeCanvas.drawRect(x, y, innerStart + x, innerStart + y, walls);
					if(!nodes[i].isBottomEdge())
						mazeCanvas.drawRect(x, innerEnd + y, innerStart + x, cellEnd + y, walls);
					if(!nodes[i].isConnected(Node.W) && !nodes[i].isTopEdge() && !nodes[i].isBottomEdge())
						mazeCanvas.drawRect(x, innerStart + y, innerStart + x, innerEnd + y, walls);
				}
				else if(nodes[i].isTopEdge())
				{
					mazeCanvas.drawRect(x, innerEnd + y, innerStart + x, cellEnd + y, walls);
					mazeCanvas.drawRect(innerEnd + x, innerEnd + y, cellEnd + x, cellEnd + y, walls);
					mazeCanvas.drawRect(innerStart + x, innerEnd + y, innerEnd + x, cellEnd + y, walls);
				}
				else if(nodes[i].isBottomEdge())
				{
					mazeCanvas.drawRect(x, y, innerStart + x, innerStart + y, walls);
					mazeCanvas.drawRect(innerEnd + x, y, cellEnd + x, innerStart + y, walls);
					mazeCanvas.drawRect(innerStart + x, y, innerEnd + x, innerStart + y, walls);
				}
			} // edge
			else
			{
				if(invisible) // draw only the walls ending at an edge
				{
					// upper right corner
					if(nodes[i].getNeighbor(Node.N).isEdge() || nodes[i].getNeighbor(Node.E).isEdge())
						mazeCanvas.drawRect(innerEnd + x, y, cellEnd + x, innerStart + y, walls);
					
					// upper left corner
					if(nodes[i].getNeighbor(Node.N).isEdge() || nodes[i].getNeighbor(Node.W).isEdge())
						mazeCanvas.drawRect(x, y, innerStart + x, innerStart + y, walls);
					
					// lower right corner
					if(nodes[i].getNeighbor(Node.S).isEdge() || nodes[i].getNeighbor(Node.E).isEdge())
						mazeCanvas.drawRect(innerEnd + x, innerEnd + y, cellEnd + x, cellEnd + y, walls);
					
					// lower left corner
					if(nodes[i].getNeighbor(Node.S).isEdge() || nodes[i].getNeighbor(Node.W).isEdge())
						mazeCanvas.drawRect(x, innerEnd + y, innerStart + x, cellEnd + y, walls);

					// upper
					if(nodes[i].getNeighbor(Node.N).isEdge())
						mazeCanvas.drawRect(innerStart + x, y, innerEnd + x, innerStart + y, walls);
					// left
					if(!nodes[i].isConnected(Node.W) && nodes[i].getNeighbor(Node.W).isEdge())
						mazeCanvas.drawRect(x, innerStart + y, innerStart + x, innerEnd + y, walls);

					// lower
					if(nodes[i].getNeighbor(Node.S).isEdge())
						mazeCanvas.drawRect(innerStart + x, innerEnd + y, innerEnd + x, cellEnd + y, walls);
					// right
					if(!nodes[i].isConnected(Node.E) && nodes[i].getNeighbor(Node.E).isEdge())
						mazeCanvas.drawRect(innerEnd + x, innerStart + y, cellEnd + x, innerEnd + y, walls);
				}
				else // draw entire thing
				{
					// upper left corner
					mazeCanvas.drawRect(x, y, innerStart + x, innerStart + y, walls);
					
					// lower left corner
					mazeCanvas.drawRect(x, innerEnd + y, innerStart + x, cellEnd + y, walls);
					
					// upper right corner
					mazeCanvas.drawRect(innerEnd + x, y, cellEnd + x, innerStart + y, walls);

					// lower right corner
					mazeCanvas.drawRect(innerEnd + x, innerEnd + y, cellEnd + x, cellEnd + y, walls);
					
					// upper
					if(!nodes[i].isConnected(Node.N))
						mazeCanvas.drawRect(innerStart + x, y, innerEnd + x, innerStart + y, walls);
					
					// right
					if(!nodes[i].isConnected(Node.E))
						mazeCanvas.drawRect(innerEnd + x, innerStart + y, cellEnd + x, innerEnd + y, walls);

					// lower
					if(!nodes[i].isConnected(Node.S))
						mazeCanvas.drawRect(innerStart + x, innerEnd + y, innerEnd + x, cellEnd + y, walls);

					// left
					if(!nodes[i].isConnected(Node.W))
						mazeCanvas.drawRect(x, innerStart + y, innerStart + x, innerEnd + y, walls);
				}
			}
		}
	}
	
	private void drawLiveBackground(Canvas canvas)
	{
		// background won't change with invalidate, so just redraw our possibly
		// cached version
		canvas.drawBitmap(backgroundLayer, 0, 0, defaultPaint);
		
		canvas.drawBitmap(settingsButton, 0, 0, defaultPaint);
		// Next and backwards share the bottom-left corner, matching the hit tests in onTouchEvent.
		if(maze.isSolved())
		{
			canvas.drawBitmap(nextButton, 0, getHeight() - nextButton.getHeight(), defaultPaint);
		}
		else
		{
			canvas.drawBitmap(backwardsButton, 0, getHeight() - backwardsButton.getHeight(), defaultPaint);
		}
		
		// Right-aligned at the view's right edge, with its baseline at the text size so it sits
		// along the top.
		canvas.drawText(String.format("moves:%3d", maze.getMoves()), getWidth(), movesPaint.getTextSize(), movesPaint);
		if(clock != null)
			canvas.drawText(clock, (getWidth() + 12), getHeight() + 5, clockPaint);
	}
	
	private void drawMaze(Canvas canvas)
	{
		drawLiveBackground(canvas);

		// pre drawn maze lines
		canvas.drawBitmap(mazeLayer, 0, 0, defaultPaint);
		
		// both drawn on the fly
		if(showVisited || showTrail)
		{
			drawPath(canvas);
		}
		Node pos = maze.getPosition();
		// Marker sits at the cell centre; for size 40 its radius is 20 / 2 + 1 = 11.
		canvas.drawCircle(pos.x * size + offsetX + size / 2, pos.y * size + offsetY + size / 2, (middle / 2) + 1, marker);
		
		if(!maze.isStarted()) canvas.drawText("start", getWidth() / 2, (getHeight() / 2) + 25, endPaint);
		
		if(maze.isSolved()) canvas.drawText("solved", getWidth() / 2, (getHeight() / 2) + 25, endPaint);
	}
	
	private void drawPath(Canvas canvas)
	{
		Node[] nodes = maze.getNodes();
		for(int i = 0; i < nodes.length; i++)
		{
			// Only marked cells are drawn; each one paints its own dot and its half of each link
			// to a marked neighbour.
			if(nodes[i].isVisited() || nodes[i].isPath())
			{
				drawPath(canvas, nodes[i]);
			}
		}
	}
	
	private void drawPath(Canvas canvas, Node node)
	{
		// draw the lines
		int offset = size / 8;
		int start = innerStart + offset;
		int end = innerEnd - offset;
		for(int i = 0; i < 4; i++)
		{
			if(node.isConnected(i))
			{
				Node n = node.getNeighbor(i);
				// A bar is drawn only when both ends are marked. It runs from this cell's dot to
				// its own border, so the neighbour's call supplies the other half.
				if(n.isVisited() || n.isPath())
				{
					int x1 = node.getX() * size + offsetX, y1 = node.getY() * size + offsetY,
						x2 = x1, y2 = y1;
					// Each case builds a rectangle from the dot to that side: N spans y 0..start,
					// S spans end..cellEnd, W spans x 0..start, E spans end..cellEnd.
					switch(i)
					{
					case Node.N:
						x1 += start;
						y2 += start;
						x2 += end;
						break;
					case Node.W:
						y1 += start;
						x2 += start;
						y2 += end;
						break;
					case Node.S:
						x1 += start;
						y1 += end;
						x2 += end;
						y2 += cellEnd;
						break;
					case Node.E:
						x1 += end;
						y1 += start;
						y2 += end;
						x2 += cellEnd;
						break;
					default:
						Log.w(TAG, "invalid direction");
						break;
					}

					// node to node lines
					if(node.isPath() && n.isPath())
					{
						if(showTrail)
						{
							canvas.drawRect(x1, y1, x2, y2, solution);
						}
						else if(showVisited)
						{
							canvas.drawRect(x1, y1, x2, y2, visited);
						}
					}
					else
					{
						if(showVisited)
						{
							canvas.drawRect(x1, y1, x2, y2, visited);
						}
					}
				}
			} // isConnected()
		} // for directions
		
		int x = node.getX() * size + offsetX, y = node.getY() * size + offsetY;
		
		// the node itself (dot)
		if(node.isPath())
		{
			if(showTrail)
			{
				canvas.drawRect(x + start, y + start, x + end, y + end, solution);
			}
			else
			{
				if(showVisited)
				{
					canvas.drawRect(x + start, y + start, x + end, y + end, visited);
				}
			}
		}
		else if(node.isVisited())
		{
			if(showVisited)
			{
				canvas.drawRect(x + start, y + start, x + end, y + end, visited);
			}
		} // isPath() && isVisited()
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returns true only for the four D-pad keys with a maze attached, so other keys go on to
		// default handling.
		boolean ret = false;
		if(maze != null)
		{
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_UP:
				maze.move(Node.N);
				ret = true;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				maze.move(Node.E);
				ret = true;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				maze.move(Node.S);
				ret = true;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				maze.move(Node.W);
				ret = true;
				break;
			}
		}
		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		switch(action)
		{
		case MotionEvent.ACTION_UP:
			// A new maze is made only if the press began on the next button and also ends inside
			// it.
			if(maze.isSolved() && nextClick)
			{
				if(event.getX() < nextButton.getWidth() && event.getY() > (getHeight() - nextButton.getHeight()))
				{
					maze.makeMaze();
				}
			}
			nextClick = false;
			backwardsClick = false;
			settingsClick = false;
			break;
		case MotionEvent.ACTION_DOWN:
			
			// Hit tests run in order: next or backwards (depending on solved state), then settings
			// at top-left; anything else starts a drag.
			if(maze.isSolved())
			{
				if(event.getX() < nextButton.getWidth() && event.getY() > (getHeight() - nextButton.getHeight()))
				{
					nextClick = true;
					break;
				}
			}
			else
			{
				if(event.getX() < backwardsButton.getWidth() && event.getY() > (getHeight() - backwardsButton.getHeight()))
				{
					maze.moveback();
					backwardsClick = true;
					// keep moving back while the button is held, from this press only
					handler.removeCallbacksAndMessages(null);
					handler.postDelayed(new Runnable()
					{
						public void run()
						{
							// Clears any other queued copy of itself before reposting, keeping at
							// most one pending.
							handler.removeCallbacks(this);
							if(backwardsClick)
							{
								maze.moveback();
								// After the first step on press and a 500 ms delay, repeats every
								// 75 ms until ACTION_UP clears backwardsClick.
								handler.postDelayed(this, 75);
							}
						}}, 500);
					break;
				}
			}
			
			if(event.getX() < settingsButton.getWidth() && event.getY() < settingsButton.getHeight())
			{
				mazeSettings.showSettings();
				settingsClick = true;
				break;
			}
			
			lastX = event.getX();
			lastY = event.getY();
			dx = 0;
			dy = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// A gesture that began on a button never moves the player.
			if(nextClick || settingsClick || backwardsClick) break;
			dx += event.getX() - lastX;
			dy += event.getY() - lastY;
			lastX = event.getX();
			lastY = event.getY();
			move();
			break;
		default:
			Log.w(TAG, "unknown event " + action);
			break;
		}
		// Always consumes the event so the view keeps receiving the rest of the gesture.
		return true;
	}
	
	private void move()
	{
		// Consumes the dominant axis one threshold at a time and resets the other axis; ties go
		// vertical. Example with threshold 20, dx 45, dy 10: move E (dx 25, dy 0), move E (dx 5),
		// then stop with 5 carried into the next event.
		while(Math.abs(dx) >= threshold || Math.abs(dy) >= threshold)
		{
			if(Math.abs(dx) > Math.abs(dy))
			{
				if(dx > 0)
				{
					maze.move(Node.E);
					dx -= threshold;
					if(dx <= 0) dx = 0;
				}
				else
				{
					maze.move(Node.W);
					dx += threshold;
					if(dx >= 0) dx = 0;
				}
				dy = 0;
			}
			else
			{
				if(dy > 0)
				{
					maze.move(Node.S);
					dy -= threshold;
					if(dy <= 0) dy = 0;
				}
				else
				{
					maze.move(Node.N);
					dy += threshold;
					if(dy >= 0) dy = 0;
				}
				dx = 0;
			}
		}
	}
	
	public void setShowVisited(boolean b)
	{
		showVisited = b;
		invalidate();
	}

	public void setShowTrail(boolean b)
	{
		showTrail = b;
		invalidate();
	}

	public void setHaptic(boolean b)
	{
		haptic = b;
	}

	public void setInvisible(boolean b)
	{
		invisible = b;
		// Walls are baked into the cached layer, so it must be rebuilt before invalidating.
		drawMazeLayer();
		invalidate();
	}

	@Override
	public void moved()
	{
		// Called by the maze after each step, so haptics, sound and redraw happen once per move.
		if(haptic) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		if(click) MusicFactory.click();
		invalidate();
	}
	
	@Override
	public void restarted()
	{
		invalidate();
	}
	
	@Override
	public void gameOver()
	{
		
	}

	@Override
	public void made()
	{
		// A new maze can have other dimensions, so cell geometry and walls are recomputed.
		drawMazeLayer();
		invalidate();
	}

	@Override
	public void timer(int playTime)
	{
		// playTime is in seconds; 125 formats as "2:05".
		int seconds = playTime % 60;
		int minutes = playTime / 60;
		clock = String.format("%d:%02d", minutes, seconds);
		invalidate();
	}

	public void setSensitivity(String s)
	{
		// Lower sensitivity means more drag per move; any value other than "low" or "high" gives
		// 40.
		if(s.equals("low"))
		{
			threshold = 60;
		}
		else if(s.equals("high"))
		{
			threshold = 20;
		}
		else
		{
			threshold = 40;
		}
	}
}
