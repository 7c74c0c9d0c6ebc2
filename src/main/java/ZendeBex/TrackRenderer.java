/*
 * Builds a scrolling pseudo-3D road and draws it one scanline at a time with J2ME Graphics fills.
 * reset traces the control-point path into xPath and yPath, then load fills trackMap, the edge
 * tables and the stripe phases. Each update first runs advance, which fires timed entries of the
 * event table, scrolls the stripes and spawns segment objects through GameCanvas, and then
 * updateDepths, which turns the current hill and curve into per-row vertical and horizontal
 * offsets. render reads those offsets, the edge tables and the stripe colors, then moves the lane
 * streaks, rebuilds rowShift and eases steer toward zero for the next frame. The per-row arrays
 * are static and so shared by all instances, and laneCodes, eventTable, spawnTable and
 * controlPoints must be set before reset runs.
 */
package ZendeBex;

import javax.microedition.lcdui.Graphics;

/**
 * Defines and renders a pseudo-3D racetrack.
 *
 */

public final class TrackRenderer {

	/**
	 * Lane codes copied into the track map on load.
	 */
	int laneCodes[];
	
	/**
	 * The track's event definition table, which defines the turns and slopes.
	 */
	int eventTable[];



	/**
	 * Ids into segmentTables; advance takes the next one each time stripe 0 wraps, and id 0 spawns
	 * nothing because that table is empty.
	 */
	int spawnTable[];
	
	/**
	 * Flat list of x, y pairs walked in order by computePath; the first segment reads indices 0 to
	 * 3, so it needs at least four entries.
	 */
	int controlPoints[];

	/**
	 * Points written by computePath, one per step; writeIndex ends as the number written.
	 */
	static int xPath[] = new int[1024];
	
	static int yPath[] = new int[1024];
	
	/**
	 * Positions of four lane streaks in sixteenths of a trackMap index; render advances them by
	 * speed and wraps them from 460 back to 280.
	 */
	static int laneX[] = new int[4];
	
	/**
	 * Sideways spread of each streak, applied in render as z * offset / 100 around x 175.
	 */
	static int laneOffset[] = new int[4];
	
	/**
	 * Horizontal shift per row from the current curve, written by updateDepths and folded into
	 * rowShift by render.
	 */
	static int horizonShift[] = new int[120];
	
	/**
	 * Vertical screen offset per road row from the current hill; updateDepths writes only rows
	 * below 112, and render adds it to horizonY and the row index.
	 */
	static int depthOffsets[] = new int[720];
	
	/**
	 * Sixteen stripe positions in sixteenths; each wraps after rowHeight whole units.
	 */
	static int rowPhase[] = new int[16];
	
	static int rowDepth[] = new int[120];

	/**
	 * Maps a distance index to a road row: load zeroes it, copies laneCodes from 233 on and sets
	 * entry 470. Its values index colorBuffer, so they must stay below 210.
	 */
	static int trackMap[] = new int[500];
	
	/**
	 * Road edge x per row; entries 0 and 3 come from checkpoints 0 to 2, entries 1 and 2 from
	 * checkpoints 3 to 5, and render reads only 0 and 3.
	 */
	static int[][] edgeX = new int[4][120];
	
	/**
	 * Total sideways shift per row: the curve shift plus a shear that grows with the row index and
	 * the player's x position.
	 */
	static int rowShift[] = new int[120];
	
	/**
	 * Two stripe colors alternated by stripe index; render uses the borderColor2 shading while the
	 * current stripe holds the first.
	 */
	static int palette[] = new int[] { 0xFF, 0xE0E0E0 };
	
	/**
	 * Color mark per row, cleared each frame and set only where a stripe starts.
	 */
	static int colorBuffer[] = new int[210];
	
	int writeIndex = 0;

	/* Static Constants */
	static int screenOffset = -80;
	/**
	 * Screen y of road row 0 with no hill; each scanline adds the row index and a depth offset to
	 * it.
	 */
	static int horizonY = 132;
	

	/* Global Variables */
	int pitchLevel = 0, baseOffset = 0, heading = 0, screenRow = 0, tilt = 0;
	/**
	 * minRow is the topmost screen y the road reaches this frame, where the gray fill starts;
	 * rowHeight is one stripe period in trackMap units, set by load.
	 */
	int minRow = 0, rowHeight;
	/**
	 * hazeLine is the first row drawn, the crest of a hill; rowPos is where the curve bends;
	 * distance is travel since the curve began, in sixteenths.
	 */
	int hazeLine = 0, rowPos = 0, distance = 0;

	/**
	 * Indices into trackMap bounding the highlighted rows; markerStart 0 turns the highlight off.
	 */
	int markerStart = 0, markerEnd = 0;

	/**
	 * Depth offset of the last scanline drawn, stepped one unit at a time toward the next row's
	 * offset.
	 */
	int rowCursor;

	/**
	 * eventPos fires entries at the current frame while eventIndex looks one frame ahead; baseX is
	 * the spawn origin; mitte is the negated look-ahead value and its sign picks the highlighted
	 * side.
	 */
	int eventPos = 0, baseX = 0, eventIndex = 0, sequenceIndex = 0, mitte = 0;

	int steer = 0;

	/**
	 * 1 while a curve moves rowPos, 0 after an event with value 0, which lets render ease steer
	 * back.
	 */
	int mode = 0;

	int screenWidth, screenHeight;

	int[] spawnSequence;

	int[] eventSequence;
	
	/**
	 * Spawn groups as flat triples: a first value, an x offset added to baseX, and a third value,
	 * each passed to GameCanvas.spawnObject; entry 0 is empty.
	 */
	public static final int[][] segmentTables =  { 
			{ },
			{   2,160,0,34,140,0,34,100,0,34,60,0,34,20,0,35,120,-600,36,220,-600,35,320,-600,36,420,-600,35,520,-600,8,120,600,12,220,600,8,320,600,12,420,600,  },
			{   2,160,0,34,140,0,34,100,0,34,60,0,34,20,0,22,110,-600,22,170,-600,22,230,-600,22,290,-600,35,100,600,35,200,600,35,300,600,35,400,600,  },
			{   2,160,0,34,140,0,34,100,0,34,60,0,34,20,0,22,110,600,22,170,600,22,230,600,22,290,600,35,100,-600,35,200,-600,35,300,-600,35,400,-600,10,100,-600, 10,200,-600,10,300,-600,},
			{ 12,100,-600,8,150,-600,7,200,-600,12,250,-600,7,300,-600,8,350,-600,12,400,-600,  },
			{ 40,10,-600,25,20,-600,12,0,-600,8,100,-600,12,200,-600,8,300,-600,12,400,-600,12,0,600,8,100,600,12,200,600,8,300,600,12,400,600,  },
			{   2,160,0,34,140,0,34,100,0,34,60,0,34,20,0,40,10,600,40,110,600,40,210,600,40,310,600,40,410,600,22,110,-600,22,170,-600,22,230,-600, 22,290,-600,},
			{   2,160,0,34,140,0,34,100,0,34,60,0,34,20,0,35,100,-600,35,200,-600,35,300,-600,23,100,-600,23,200,-600,23,300,-600,35,100,600,35,200, 600,35,300,600,35,400,600,  },
			{ 25,0,700,28,200,700,27,400,700,12,0,600,8,100,600,12,200,600,8,300,600, 12,400,600,12,0,-600,8,100,-600,12,200,-600,8,300,-600,12,400,-600,  },
			{ 32,90,400,12,100,600,32,190,400,8,200,600,32,290,400,7,300,600,32,390,400,12,400,600, },
			{ 22,10,600,22,210,600,22,410,600,},
			{ 38,0,600,39,50,600, 38,100,600,39,150,600,38,200,600,39,250,600,38,300,600,39,350,600,38,400,600,12,0,-600, 8,100,-600,7,200,-600,12,300,-600,8,400,-600,},
			{ 38,0,-600,39,50,-600, 38,100,-600,39,150,-600,38,200,-600,39,250,-600,38,300,-600,39,350,-600,38,400,-600,12,0,600, 8,100,600,7,200,600,12,300,600, 8,400,600,},
			{ 04,50,0,4,200,0,4,350,0,12,0,600, 8,100,600,7,200,600,12,300,600, 8,400,600,12,0,-600, 8,100,-600,7,200,-600,12,300,-600,8,400,-600,},
			{ 10,0,-600,10,100,-600,10,200,-600,10,300,-600,10,400,-600,35,0,-600, 35,100,-600,35,200,-600,35,300,-600,35,400,-600,},
			{ 11,0,600,11,100,600,11,200,600, 11,300,600,11,400,600,35,0,600, 35,100,600,35,200,600,35,300,600,35,400,600,},
			{ 37, 0,0,},
			{ 35,0,-600,36,100,-600,35,200,-600, 36,300,-600,35,400,-600,38,0,600, 39,50,600,38,100,600,39,150,600,38,200,600,39,250,600,38,300,600,39,350, 600,38,400,600,},
			{ 35,0,600,36,100,600,35,200,600,36,300,600,35,400,600,12,0,-600, 8,100,-600,7,200,-600,12,300,-600,8,400,-600,},
			{ 37, 0,0,},
			{ 2,160,0,34,140,0,34,100,0,34,60,0,34,20,0,22,110,600,22,170,600,22,230, 600,22,290,600,35,100,-600,35,200,-600,35,300,-600,35,400,-600,10,100,-600,  10,200,-600,10,300,-600,},
			{  2,160,0,34,140,0,34,100,0,34,60,0,34,20,0,12,120,-600,12,220,-600, 12,320, -600,12,420,-600,12,520,-600,35,120,600, 36,220,600,35,320,600,36,420,600, 11,120,600,11,220,600,11,320,600,},
			{ 27,0,-700,27,100,-700,25,150,-500,2,160,0,28,200,-500, 30,250,-700,28,350,-500,30,400,-700 },
			{ 25,0,-510,28,40,-500,27, 110,-700,25, 155,-500,28,190,-530,27,230,-700,25,350,-520,28,360,-500,30,400,-700,26,0,500,29,30,550,27,80,700,26, 110,510,29,220,505,30,260,700,26,310,500,29,350,550,27,390,700},
			{ 22,10,600,22,210,-600,22,410,600,  },
			{ 25,0,-510,28,40,-500,25, 100,-500,28, 25,-530,25,350,-520,28,360,-500, 26,0,500,29,30,550,26,150,510,29,220,505,26,310,500,29,350,550, },
			{ 41,0,400, 41,120,-460,41,180,400,41,230,-460, 41,310,400,},
			{ 41,0,400,},
			{ 04,50,0,4,200,0,},
		};
			

	/**
	 * Resets the track state and traces the path through the control points.
	 */
	public final void computePath() {
		// Each control point is scaled to 8.8 fixed point, and the walk adds a sine-table step per
		// axis, writing one point per step, until the last point is reached.
		int startX;
		int startY;
		int endX;
		int endY;
		int i;
		boolean j;
		int k;
		i = 0;
		eventPos = 0;
		eventIndex = 0;
		sequenceIndex = 0;
		rowHeight = 0;
		steer = 0;
		rowPos = 0;
		markerStart = 0;
		mode = 0;
		mitte = 0;
		baseOffset = 400;
		heading = 150;
		screenRow = 500;
		tilt = 500;
		pitchLevel = 0;

		spawnSequence = spawnTable;
		eventSequence = eventTable;




		// Streaks start 50 apart from 280, stored shifted left by 4, with a random spread from
		// -250 to 261.
		for(int n=0; n<4; n++) {
			laneX[n] = ((280 + n*50) << 4);
			laneOffset[n] = -250+(Coral.Display.random.nextInt() & 0x1FF);
		}

		startX = controlPoints[0] << 8;
		startY = controlPoints[1] << 8;
		endX = controlPoints[2] << 8;
		endY = controlPoints[3] << 8;
		i = 0;
		k = computeAngle(startX, startY, endX, endY) + 0;

		if (k >= 360)
			k -= 360;

		// The entries at k + 90 and k are the x and y steps added to the fixed-point position each
		// pass.
		int w2 = Coral.UI.SineTable.values[k + 90];

		int h2 = Coral.UI.SineTable.values[k];

		j = true;
		this.writeIndex = 0;

		while (j == true) {

			//compute positions
			xPath[this.writeIndex] = startX >> 8;
			yPath[this.writeIndex] = startY >> 8;

			// Each axis moves only while its integer part differs from the target, so an axis that
			// has arrived holds still while the other keeps stepping.
			if (startX >> 8 != endX >> 8)
				startX += w2;

			if (startY >> 8 != endY >> 8)
				startY += h2;

			// On reaching a target, or once writeIndex passes 500 (after which every pass takes
			// this branch), the next pair becomes the target and the direction is recomputed from
			// the current position. With six entries the targets are indices 2–3 then 4–5;
			// reaching the second sets i to 4, which equals length - 2 and ends the walk.
			if (((startX >> 8) == (endX >> 8)) && ((startY >> 8) == (endY >> 8))
					|| this.writeIndex > 500) {
				
				
				i += 2;
				if (i >= controlPoints.length - 2) {
					i = 0;
					j = false;
				}
				
				endX = controlPoints[i + 2] << 8;
				endY = controlPoints[i + 3] << 8;
				k = computeAngle(startX, startY, endX, endY);

			
				w2 = Coral.UI.SineTable.values[k + 90];
				h2 = Coral.UI.SineTable.values[k];

			}

			this.writeIndex++;

		}

		
	}

	/**
	 * Traces the path of the loaded track and loads the road for a new race.
	 */
	public final void reset() {
		// computePath must run first: it points spawnSequence and eventSequence at the tables
		// advance reads, and zeroes rowHeight, which load then sets.
		computePath();
		load();
	}

	/**
	 * Resets the event cursors and spawns the objects of the first segment.
	 */
	public final void spawnRow() {

		// Objects go to the static GameCanvas.spawnObject at (baseX + offset) << 4, with baseX
		// left from the last advance call and 0 before the first.
		int i;
		

		eventPos = 0;
		sequenceIndex = 0;
		eventIndex = 0;
		for (i = 0; i < segmentTables[spawnSequence[sequenceIndex]].length; i += 3) {
			
			GameCanvas.spawnObject(segmentTables[spawnSequence[sequenceIndex]][i],
					(baseX + segmentTables[spawnSequence[sequenceIndex]][i + 1]) << 4,
					segmentTables[spawnSequence[sequenceIndex]][i + 2]);
		}

		
	}

	/**
	 * Advances the track and recomputes the depth offsets.
	 *
	 * @param canvas The game canvas object.
	 */
	public final void update(GameCanvas canvas) {

		// advance runs first because a hill it starts sets pitchLevel, tilt and heading, which
		// updateDepths reads in the same call.
		advance(canvas);

		updateDepths(canvas);

	}

	/**
	 * Loads the road's contents.
	 */
	public final void load() {
		

		buildEdges();

		int i = 0;
		int k;

		for (i = 0; i < trackMap.length; i++)
			trackMap[i] = 0;

		// rowHeight becomes the index after the last lane code; seven codes fill 233 to 239 and
		// give 240.
		i = 233;


		for (k = 0; k < laneCodes.length; k++) {
			trackMap[i] = laneCodes[k];
			i++;
		}
		trackMap[470] = 110;
		rowHeight = i;

		// Starting phases i * rowHeight sixteenths apart spreads the stripes over one period; with
		// rowHeight 240, stripe i starts at whole index 15 * i.
		for (i = 0; i < 16; i++) {
			
			rowPhase[i] = i * rowHeight;
		}

		// Clears only the first 120 depth offsets, the length of horizonShift.
		for (i = 0; i < horizonShift.length; i++) {
			horizonShift[i] = 0;
			depthOffsets[i] = 0;
		}

		screenWidth = Coral.Display.screenWidth;
		screenHeight = Coral.Display.screenHeight;


	}

	/**
	 * Loads the border variables into the buffer.
	 */
	private static void buildEdges() {

		// Edges widen linearly with the row in hundredths; with checkpoints[2] = 150, row 10 of
		// edge 0 is checkpoints[0] - 15.
		int h = 0;
		int w = 0;
		
		for (int k = 0; k < 120; k++) {

			edgeX[0][k] = (GameCanvas.checkpoints[0] - (h / 100));
			edgeX[3][k] = (GameCanvas.checkpoints[1] + (h / 100));
			h += GameCanvas.checkpoints[2];
			edgeX[1][k] = (GameCanvas.checkpoints[3] - (w / 100));
			edgeX[2][k] = (GameCanvas.checkpoints[4] + (w / 100));
			w += GameCanvas.checkpoints[5];
			
			
		}

	}

	/**
	 * Updates the per-row depth offsets from the current slope and turn.
	 *
	 * @param canvas The game canvas object.
	 */
	private final void updateDepths(GameCanvas canvas) {

		// w holds the previous trackMap value so only changes write offsets, with -999 meaning
		// none seen; i stays -1 unless row 3 records an angle.
		int k = 0, stride, w = -999, i = -1, diff;

		if (pitchLevel > 0) {

			// pitchLevel may be cleared below, the level of this update is kept
			int level = pitchLevel;
			// diff is subtracted from every hill offset; level 400 gives 64.
			diff = 25600 / level;

			for (k = 0; k < 110; k++)
				depthOffsets[k] = 0;

			// A moving car advances the hill by at least 1 even below 64 speed.
			int speedTmp = (canvas.velocities[0] >> 6);
			if (speedTmp == 0 && canvas.velocities[0] > 0) speedTmp = 1;
			baseOffset = 0;

			heading -= speedTmp;

			if (heading < 0) heading += 360;

			tilt -= speedTmp;
			// Once tilt drops below -270 the hill ends; this call still uses the saved level, but
			// the crest search below is skipped.
			if (tilt < -270) pitchLevel = 0;

			screenRow = tilt;
			int l = heading;

			// heading and screenRow grow by one per entry whether or not it writes, so each entry
			// gets the angle of its position, and only those with screenRow from 0 to 330 get a
			// nonzero offset.
			for(int z = 230; z < 470; z++) {
				if (trackMap[z] != w) {

					int j = (l - 90);
					if (j < 0) j += 360;
					if (j >= 360) j-= 360;
					if (j >= 360) j-= 360;
					// baseOffset was zeroed above, so k is the trackMap value, wrapped below 510.
					k = (trackMap[z] + baseOffset);

					if (k >= 510) k -= 510;

					// Only values below 110 are rows; each writes rows k to k + 2, so nearby
					// values overlap and the later write wins.
					if (k < 110) {

						if (screenRow <= 330 && screenRow >= 0) {
							depthOffsets[k] = ((-(Coral.UI.SineTable.values[j]) * 100) / level) - diff;
							depthOffsets[k + 1] = ((-(Coral.UI.SineTable.values[j]) * 100) / level) - diff;
							depthOffsets[k + 2] = ((-(Coral.UI.SineTable.values[j]) * 100) / level) - diff;

							if (k == 3)
								i = l;

						} else {
							depthOffsets[k] = 0;
							depthOffsets[k + 1] = 0;
							depthOffsets[k + 2] = 0;
						}

					}

					w = trackMap[z];
				}


				l++;
				screenRow++;
			}

			// Rows 0 to 2 take angles 15, 10 and 5 degrees before the row-3 angle, as i drops by 5
			// each pass from k = 2 down.
			if (i != -1) {
				int s;
				for (k = 2; k >= 0; k--) {

					i -= 5;
					s = (i - 90);
					if (s < 0) s += 360;
					if (s >= 360) s-= 360;
					if (s >= 360) s-= 360;

					depthOffsets[k] = (-(Coral.UI.SineTable.values[s]) * 100) / level - diff;


				}
			}
		}

		minRow = horizonY;
		hazeLine = 0;

		// The crest is the row with the smallest screen y, horizonY + offset + row; render skips
		// rows above it.
		if (pitchLevel > 0) {

			minRow = 1000;

			for (k = 0; k < 110; k++) {

				if (((horizonY + depthOffsets[k]) + k) < minRow) {
					minRow = (horizonY + depthOffsets[k]) + k;
					hazeLine = k;
				}

			}

		}

		// For each k, two entries at rowPos minus the scaled k + 90 entry get (table[k] * steer >>
		// 8) - steer; with steer 0 every write is 0, which clears the curve.
		for (k = 0; k < 90; k++) {
			stride = ((Coral.UI.SineTable.values[k] * steer)) >> 8 ;
			int l = ((stride - steer));

			w = ((Coral.UI.SineTable.values[k + 90] * rowPos) >> 8);

			horizonShift[(rowPos - w)] = l;
			horizonShift[(rowPos - w) + 1] = l;


		}

	}

	/**
	 * Applies the track events of the current frame and scrolls the row phases,
	 * spawning the objects of the next segment.
	 *
	 * @param canvas The canvas which the object is rendering to.
	 */
	private final void advance(GameCanvas canvas) {

		int velosity = canvas.velocities[0];
		int l = canvas.trackPositions[0] >> 4;

		// baseX is the player's track position in whole units plus 300.
		baseX = l + 300;

		// An entry due next frame sets mitte from values below 200, so the highlight side is known
		// before eventPos fires it; entries are frame, value pairs, so the table length must be
		// even.
		if (eventIndex < eventSequence.length)
			if (eventSequence[eventIndex] == (GameCanvas.animFrames[0] + 1)) {


				if (eventSequence[eventIndex + 1] < 200) {
					mitte = -eventSequence[eventIndex + 1];
				}

				eventIndex += 2;
			}

		int k = 0;

		// Fires at most one entry per call, only when its frame equals the current one: 0 ends
		// curve mode, 200 and up starts a hill at that level, and smaller values start a curve of
		// that strength.
		if (eventPos < eventSequence.length && eventSequence[eventPos] == GameCanvas.animFrames[0]) {
			
			

			if (eventSequence[eventPos + 1] != 0) {
				if (eventSequence[eventPos + 1] >= 200) {
					tilt = 280;
					heading = 290;
					pitchLevel = eventSequence[eventPos + 1];
				} else {
					mode = 1;
					steer = eventSequence[eventPos + 1];
					rowPos = 0;
					distance = 0;
					markerStart = 100;
					markerEnd = 270;
				}
			} else {
				mode = 0;
			}

			// After the last entry the highlight window is reset to 100 and 270.
			eventPos += 2;

			if (eventPos >= eventSequence.length) {

				markerStart = 100;

				markerEnd = 270;
			}


		}

		distance += velosity;

		
		// Wrapping subtracts one period in sixteenths, keeping phase >> 4 below rowHeight while
		// speed stays under one period.
		for (k = 0; k < 16; k++) {
			rowPhase[k] = rowPhase[k] + velosity;
			if ((rowPhase[k] >> 4) >= rowHeight) {
				rowPhase[k] -= (rowHeight << 4);

				// Only stripe 0 drives spawning, so one segment is used per period; id 0 and
				// indices past the end spawn nothing.
				if (k == 0) {
					sequenceIndex++;
					if (sequenceIndex < spawnSequence.length)
						if (spawnSequence[sequenceIndex] != 0) {

							for (int i = 0; i < segmentTables[spawnSequence[sequenceIndex]].length; i += 3) {
								canvas.spawnObject(segmentTables[spawnSequence[sequenceIndex]][i],
										(baseX + segmentTables[spawnSequence[sequenceIndex]][i + 1]) << 4,
										segmentTables[spawnSequence[sequenceIndex]][i + 2]);
							}

						}

				}

			}
		}

	}

	/**
	 * Renders the track scanline by scanline from the color buffer,
	 * interpolating between rows where needed.
	 */
	public final void render(Graphics graphics) {

		// Works in three passes: stripe colors into colorBuffer, scanlines for rows 0 to 109 from
		// hazeLine on, then the streak, shear, marker and steer updates that the next frame reads.
		int colorA = 0;

		int k, k2, h, prevColor = palette[0];
		int targetY = 0, interpolationX = 0, interpolationY = 0, targetY2;
		int tree[] = colorBuffer;
		rowCursor = depthOffsets[0];

		for (h = tree.length - 1; h >= 0; h--)
			tree[h] = 0;

		// Each stripe marks the row trackMap gives for its whole position; rows between marks
		// inherit the last color through prevColor.
		for (h = 0; h < 16; h++) {
			int i = rowPhase[h];
			int j = i >> 4;
			
			int borderColor = trackMap[j];
			
			tree[borderColor] = palette[h & 1];
		}

		int borderColor2 = 0x59881F;
		int borderColor3 = 0x406B12;

		if (BrateVex.GameData.session.weather > 0) {

			borderColor2 = 0x4A6527;
			borderColor3 = 0x2B3F13;


		}

		for(int z = 0; z < 110; z++) {
			
			// The fill runs from minRow to the screen bottom; edges painted afterwards cover the
			// sides, leaving gray as the road surface.
			if (horizonY + z + depthOffsets[z + 0] == minRow) {
				
				graphics.setColor(0x404040);
				graphics.fillRect(0, minRow, screenWidth, screenHeight - minRow);
			}

			if (tree[z] != 0) {
				prevColor = tree[z];
			}

			rowDepth[z] = rowCursor;

			targetY = targetY2 = interpolationX = interpolationY = 0;

			// The change in edge x between rows z and z + 1 is spread in 8.8 over the scanlines
			// between rowCursor and this row's offset; 12 pixels over 4 scanlines gives 768, 3
			// pixels each.
			if ((rowCursor - depthOffsets[z + 0]) != 0) {
				interpolationX = ((((edgeX[0][z] + rowShift[z]) - (edgeX[0][z + 1] + rowShift[z + 1])))
						<< 8) / (rowCursor - depthOffsets[z + 0]);

				interpolationY = ((((edgeX[3][z] + rowShift[z]) - (edgeX[3][z + 1] + rowShift[z + 1])))
						<< 8) / (rowCursor - depthOffsets[z + 0]);

			}

			// One scanline per row, plus one per unit rowCursor moves toward the row's offset, so
			// a steep hill leaves no gaps.
			if (z > 0 && z >= hazeLine) {
				boolean doLoop = false;
				do {
					k = horizonY + rowCursor + z - 1;
					k2 = z >> 1;
					int left = (edgeX[0][z] + rowShift[z]) + screenOffset + (targetY >> 8);

					int right = (edgeX[3][z] + rowShift[z]) + screenOffset + (targetY2 >> 8);

					int rightWidth = screenWidth - right;
					int leftStripe = left - k2;


					// The stripe picks the shading pair, and a z / 2 wide curb is drawn just
					// outside each road edge.
					if (prevColor == 0xFF) {
						if (right < screenWidth) {

							if (right < -32) right = -32;

							// The highlight color replaces the right curb when mitte is positive
							// and the left when negative, only for rows strictly between
							// trackMap[markerEnd] and trackMap[markerStart].
							if (markerStart > 0 && mitte > 0 && z < trackMap[markerStart]
							                                                 && z > trackMap[markerEnd]) {
							
								graphics.setColor(borderColor2);
								graphics.fillRect(right, k, rightWidth, 1);

								graphics.setColor(0x595DF7);
								graphics.fillRect(right, k, k2, 1);
							} else {
								
								graphics.setColor(borderColor2);
								graphics.fillRect(right, k, rightWidth, 1);

								graphics.setColor(0x92998D);
								graphics.fillRect(right, k, k2, 1);
							}

						}

						if (left >= 0) {

							if (markerStart > 0 && mitte < 0 && z < trackMap[markerStart]
							                                             && z > trackMap[markerEnd]) {
								graphics.setColor(borderColor2);
								graphics.fillRect(0, k, left, 1);

								graphics.setColor(0x595DF7);
								graphics.fillRect(leftStripe, k, k2, 1);
							} else {
								graphics.setColor(borderColor2);
								graphics.fillRect(0, k, left, 1);

								graphics.setColor(0x92998D);
								graphics.fillRect(leftStripe, k, k2, 1);
							}

						}
					} else {

						if (left >= 0) {
							
							if (markerStart > 0 && mitte < 0 && z < trackMap[markerStart]
							                                             && z> trackMap[markerEnd]) {
								
								graphics.setColor(borderColor3);
								graphics.fillRect(0, k, left, 1);

								graphics.setColor(0xC0C0FF);
								graphics.fillRect(leftStripe, k, k2, 1);
							} else {
								graphics.setColor(borderColor3);
								graphics.fillRect(0, k, left, 1);

								graphics.setColor(0x859979);
								graphics.fillRect(leftStripe, k, k2, 1);
							}

						}


						if (right < screenWidth) {

							if (right < -32) right = -32;

							if (markerStart > 0 && mitte > 0 && z < trackMap[markerStart]
							                                                 && z > trackMap[markerEnd]) {
				
								graphics.setColor(borderColor3);
								graphics.fillRect(right, k, rightWidth, 1);
								graphics.setColor(0xC0C0FF);
								graphics.fillRect(right, k, k2, 1);
							} else {
								graphics.setColor(borderColor3);
								graphics.fillRect(right, k, rightWidth, 1);
							
								graphics.setColor(0x859979);
								graphics.fillRect(right, k, k2, 1);
							}

						}

					}

					// On equality the increments are skipped, and continue in a do-while jumps to
					// the test, which exits.
					if (rowCursor - depthOffsets[z + 0] == 0) {
						doLoop = true;
						continue;
					} else if (rowCursor < depthOffsets[z + 0])
						rowCursor++;
					else if (rowCursor > depthOffsets[z + 0])
						rowCursor--;

					targetY += interpolationX;
					targetY2 += interpolationY;
				} while (!doLoop);


				// A pending hit box is drawn once, after the first drawn row, then marked done by
				// setting entry 0 to -1.
				if (GameCanvas.hitBox[0] != -1) {
					graphics.setColor(0xE0E0E0);
					graphics.fillRect(GameCanvas.hitBox[0], GameCanvas.hitBox[1], GameCanvas.hitBox[2], GameCanvas.hitBox[3]);
					GameCanvas.hitBox[0] = -1;
				}

				rowCursor = depthOffsets[z + 0];
				int v;

				if (GameCanvas.detailLevel == 1) {

					if (BrateVex.GameData.session.weather == 0)
						colorA = 0x303030;
					else
						colorA = 0x606070;

					graphics.setColor(colorA);

					for (k = 0; k < 4; k++) {

						// A streak starts at the row its lane position maps to and runs v = z / 4
						// + 1 rows down, so nearer streaks are longer; z = 40 ends at row 51.
						if (z > 1 && z == trackMap[laneX[k] >> 4]) {

							int q = 0;

							if ((v = ((z >> 2) + 1)) > 106) v = 106;

							if ((q = ((z + v))) > 110) q = 110;

							k2 = 175 + ((z * laneOffset[k]) / 100);
							 h = 175 + (((z + v) * laneOffset[k]) / 100);

							int boxWidth = ((z >> 3) + 1);

							// w2 steps by 2 and its x offset w2 - w2 / 2 moves one pixel per line;
							// z = 40 gives boxWidth 6 and lines at offsets 0, 1 and 2.
							for (int w2 = 0; w2 < boxWidth; w2+=2) {

								graphics.drawLine((k2 + rowShift[z])
										+ screenOffset + (targetY >> 8) + w2 - (w2 >> 1), horizonY + z + rowCursor,
										(h + rowShift[q]) + screenOffset + (targetY >> 8) + w2 - (w2 >> 1),
										(horizonY + z + v) + depthOffsets[z + 0 + v]);
							}

						}

					}
				}

			}

		}

		// Once past 460 a streak restarts at 280 with a new spread from -256 to 255.
		for (k = 0; k < 4; k++) {
			laneX[k]+=GameCanvas.velocities[0];
			if ((laneX[k] >> 4) >= 460) {
				laneX[k] = (280 << 4);
				
				laneOffset[k] = -256 + (Coral.Display.random.nextInt() & 0x1FF);
			}

		}

		int w = 0;
		// Row k is sheared by -k * x / 100; x = 200 moves row 50 left by 100.
		for (k = 0; k < rowShift.length; k++) {
			rowShift[k] = horizonShift[k] + (w / 100);
			w -= GameCanvas.xPositions[0];
		}

		int outerOffset = (GameCanvas.velocities[0] >> 4);

		if (GameCanvas.velocities[0] > 0 && outerOffset == 0) outerOffset = 1;

		// During a curve markerStart moves on and pins at 470; otherwise markerEnd moves and, past
		// 460, clears both, ending the highlight.
		if (steer != 0) {
			if (markerStart < 460) markerStart += outerOffset;
			else markerStart = 470;
		} else {
			if (markerEnd < 460) markerEnd += outerOffset;
			else {
				markerStart = 0;
				markerEnd = 0;
			}
		}

		// rowPos follows trackMap at the travelled distance until it reaches 90; near the end of
		// trackMap it is set to 110 and the method returns.
		if (mode == 1 && rowPos < 90) {
			rowPos = trackMap[distance >> 4];
			if ((distance >> 4) >= (460-20)) {
				rowPos = 330 / 3;
				return;
			}
		} else if (mode == 0) {


			// After a curve, steer moves toward 0 by speed / 16 per frame and stops at 0 rather
			// than crossing it.
			if (steer > 0) {
				steer -= (GameCanvas.velocities[0] >> 4);

				if (steer < 0) {
					steer = 0;
					return;
				}
			}
			else if (steer < 0) {
				steer += (GameCanvas.velocities[0] >> 4);

				if (steer > 0) {
					steer = 0;
				}
			}
		}

	}

	private int computeAngle(int x1, int y1, int x2, int y2) {

		// The x difference over the distance, times 1000 and clamped, indexes AngleTable; the
		// signs of both differences pick the quarter, and equal points give q 0.
		int q = 0;
		int j = 0, h = 0;

		h = hypotenuse(x1,y1,x2, y2);

		if (h != 0) {
			q =(x1 - x2) * 1000 / h;
		}

		if (q < 0) {
			q = -(q);
			j = 1;
		} 

		if (q >= (AngleTable.values.length)) q = (AngleTable.values.length - 1);

		h = AngleTable.values[q];

		if (j == 1)
			h = 180 - h;

		if (y1 - y2 < 0)
			h = 360 - h;

		// Turning by 180 degrees and wrapping accounts for q using x1 - x2 rather than x2 - x1.
		h -= 180;

		if (h < 0)
			h += 360;

		return h;

	}

	// Integer square root of the squared distance, counted up from the larger difference.
	private static int hypotenuse(int x1, int y1, int x2, int y2) {

		// Differences 3 and 4 give sum 25, k starting at 4 and ending at 5; differences 1 and 1
		// give sum 2 and return 2, the root rounded up.
		int k = 0;
		int k2 = ((y1 - y2) * (y1 - y2)) + ((x1 - x2) * (x1 - x2));

		if (((y1 - y2) * (y1 - y2)) > ((x1 - x2) * (x1 - x2)))
			k = Math.abs(y1 - y2);
		else
			k = Math.abs(x1 - x2);

		while (k * k < k2)
			k++;

		return k;

	}

}
