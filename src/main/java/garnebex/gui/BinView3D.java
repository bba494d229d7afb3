/*
 * Builds a JavaFX 3D SubScene that draws one or more packed bins of a Solution, each as a
 * wireframe-like frame with one coloured Box per allocated item. The camera sits at the end of a
 * chain of nested panes (orbit, pan, flip), so mouse drags rotate or pan by changing those panes,
 * and scrolling moves the camera along Z. addBin fills the shared itemBoxes map by item id. Each
 * item's click handler and context menu read that map to show item details, move the shared
 * highlight wireframe and animate items in or out. solution must be set before addBin runs, which
 * both build methods ensure.
 */
package garnebex.gui;

import garnebex.model.solution.Bin;
import garnebex.model.solution.ItemAlloc;
import garnebex.model.solution.Layer;
import garnebex.model.solution.Row;
import garnebex.model.solution.Solution;
import garnebex.model.solution.Stack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.TranslateTransition;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.DrawMode;
import javafx.util.Duration;

public final class BinView3D {

	private Solution 		solution;			
	/**
	 * Starting camera distance, also restored by the Z key; buildBinsScene subtracts from it and
	 * never resets it, so each call on the same instance moves the start point further back.
	 */
	private double 			cameraZ 		= -200;					
	private SubScene 		subScene;			
	private Group 			sceneRoot 		= new Group();		
	private Pane3D			overlayPane		= new Pane3D();
	/**
	 * Holds one sub-pane per bin, each with its items, frame and possibly the highlight; the V key
	 * toggles it as a whole.
	 */
	private Pane3D			binsPane		= new Pane3D();
	/**
	 * The only content child of sceneRoot; binsPane is added to it on the first addBin.
	 */
	private Pane3D			contentPane		= new Pane3D();
	private PerspectiveCamera 
							camera 			= new PerspectiveCamera(true);
	/**
	 * Camera rig, outermost first: orbitPane turns around the origin, panPane shifts, flipPane
	 * turns the camera 180° about Z.
	 */
	private Pane3D			orbitPane		= new Pane3D();
	private Pane3D			panPane			= new Pane3D();
	private Pane3D			flipPane		= new Pane3D();
	/**
	 * Chooses the colouring branch in addBin; an unrecognised value gets the per-id colour.
	 */
	private String			colorMode;				
	/**
	 * Highlight pane and wireframe box are created once per instance, on the first addBin, and
	 * then shared by every bin.
	 */
	private Pane3D			highlightPane	= null;				
	private Box				highlightBox	= null;				
	/**
	 * Drag state: the current and previous pointer positions give the per-event delta.
	 */
	private double			mouseSceneX;						
	private double			mouseSceneY;						
	private double			prevMouseSceneX;					
	private double			prevMouseSceneY;					
	private double			deltaX;								
	private double			deltaY;								
	private TextArea		infoArea		= null;				
	private MainGUI			mainGUI			= null;				
	/**
	 * Item id to its Box; an item from a later bin with the same id replaces the earlier entry,
	 * and the map is never cleared.
	 */
	private Map<Integer,Box> itemBoxes		= null;				
	
	/**
	 * Constructor
	 * @param width
	 * @param height
	 * @param colorMode
	 */
	private BinView3D(int width, int height, String colorMode) {
		
		sceneRoot.setAutoSizeChildren(true);
		
		// The true argument asks for a depth buffer, which overlapping 3D boxes need to occlude
		// correctly.
		subScene 									= new SubScene(sceneRoot, width, height, true, SceneAntialiasing.BALANCED);
		itemBoxes									= new HashMap<>();
		this.colorMode								= colorMode;
	}
	
	/**
	 * Constructor
	 * @param mainGUI main GUI window
	 * @param width ignored, the SubScene is always 1024 x 600
	 * @param height ignored, the SubScene is always 1024 x 600
	 * @param colorMode color mode to apply for the elements
	 */
	public BinView3D(MainGUI mainGUI, int width, int height, String colorMode) {
		
		// Width and height are dropped in favour of a fixed 1024 x 600.
		this(1024, 600, colorMode);
		this.mainGUI								= mainGUI;
		// mainGUI is dereferenced here, so it must be non-null for this constructor.
		this.infoArea								= mainGUI.binsSideTxt;
	}

	/**
	 * Get a pane containing all visible Bins
	 * @param solution Solution to access the ItemAllocs
	 * @param bins Bins to put on the scene including position, size, content etc.
	 * @return SubScene with Bins
	 */
	public final SubScene buildBinsScene(Solution solution, List<Bin> bins) {
		
		// Stored first because addBin reads solution.items for every bin.
		this.solution								= solution;
		// Clearing also drops the camera rig and the bins from any earlier build; setupCamera
		// re-adds the rig below.
		this.sceneRoot.getChildren().clear();
		this.binsPane.getChildren().clear();
		this.sceneRoot.getChildren().add(contentPane);
		this.sceneRoot.setDepthTest(DepthTest.ENABLE);
		
		if(!bins.isEmpty()) {
			// Offset starts at minus the sum of all widths except the last, then each bin advances
			// it by twice its own width. Three bins of width 240 land at -480, 0 and 480, centred
			// on the origin with one bin width of gap between them; unequal widths are not exactly
			// centred.
			int offset = 0;
			for(int i = 0; i < bins.size()-1; i++) {
				offset 								-= bins.get(i).getBinType().width;
			}		
			for(Bin bin : bins) {
				addBin(bin, offset);
				offset 								+= bin.getBinType().width*2;
			}
			// Pulls the camera back 50 units per extra bin so wider rows still fit, e.g. three
			// bins take it from -200 to -300.
			cameraZ 								-= 50 * (bins.size()-1);
		}
		setupCamera();
		
		subScene.setFill(Color.LIGHTGRAY);
		bindKeyHandlers(subScene);
		bindMouseHandlers(subScene);
		subScene.setCamera(camera);
		
		return subScene;
	}
	
	/**
	 * Get a pane containing the Bin only
	 * @param solution Solution to access the ItemAllocs
	 * @param bin Bin to put on the scene including position, size, content etc.
	 * @return SubScene with a Bin
	 */	
	public final SubScene buildBinScene(Solution solution, Bin bin) {
		
		this.solution								= solution;
		this.sceneRoot.getChildren().clear();
		this.binsPane.getChildren().clear();
		this.sceneRoot.getChildren().add(contentPane);
		this.sceneRoot.setDepthTest(DepthTest.ENABLE);
		
		// Unlike buildBinsScene, the rig is added before the bin here, and cameraZ is left
		// unchanged because one bin at offset 0 sits at the origin.
		setupCamera();
		
		addBin(bin, 0);
		
		subScene.setFill(Color.LIGHTGRAY);
		bindKeyHandlers(subScene);
		bindMouseHandlers(subScene);
		subScene.setCamera(camera);	
		
		return subScene;
	}
	
	private void setupCamera() {
		
		// Nesting order matters: rotation applies around the origin after panning, so panning
		// moves the pivot relative to the view rather than the scene. setAll keeps a rebuild from
		// adding a pane to the parent that already holds it.
		sceneRoot.getChildren().add(orbitPane);
		orbitPane.getChildren().setAll(panPane);
		panPane.getChildren().setAll(flipPane);
		flipPane.getChildren().setAll(camera);
		
		// Turning the camera half a turn about Z makes positive Y, where item heights are placed,
		// show as upward on screen.
		flipPane.rotateZ.setAngle(180d);
		
		camera.setNearClip(1.0);
		// Wide clip range so that zooming or large multi-bin scenes are not cut off.
		camera.setFarClip(1000000);
		camera.setTranslateZ(cameraZ);
		
		// Same starting angles as the Z-key reset.
		orbitPane.rotateY.setAngle(50);
		orbitPane.rotateX.setAngle(40);
	}

	private void bindMouseHandlers(SubScene subScene) {

		subScene.setOnMousePressed(e -> {
		
			// Seeding both the current and previous positions makes the first drag delta count
			// from the press point instead of from a stale position.
			mouseSceneX 							= e.getSceneX();
			mouseSceneY 							= e.getSceneY();
			prevMouseSceneX 						= e.getSceneX();
			prevMouseSceneY 						= e.getSceneY();
			// Takes the keyboard focus for the Z, X and V keys; consuming the press keeps the
			// TabPane from taking the focus back.
			subScene.requestFocus();
			e.consume();
		});
		
		subScene.setOnMouseDragged(e -> {
		
			prevMouseSceneX 						= mouseSceneX;
			prevMouseSceneY 						= mouseSceneY;
			mouseSceneX 							= e.getSceneX();
			mouseSceneY 							= e.getSceneY();

			deltaX 									= mouseSceneX - prevMouseSceneX;
			deltaY 									= mouseSceneY - prevMouseSceneY;
			
			// Ctrl scales movement by 0.1 and Shift by 10, so holding both gives 1.0 again.
			double modifier 						= 1.0;
			
			if (e.isControlDown()) {
				modifier 							= 0.1;
			}
			if (e.isShiftDown()) {
				modifier 							*= 10;
			}
			// Primary button orbits; for a 10 px horizontal drag with no modifier, rotateY drops
			// by 10*0.1*1*2 = 2 degrees. The primary button wins if both buttons are held.
			if (e.isPrimaryButtonDown()) {
				orbitPane.rotateY.setAngle(orbitPane.rotateY.getAngle() -  deltaX * 0.1*modifier*2);
				orbitPane.rotateX.setAngle(orbitPane.rotateX.getAngle() +  deltaY * 0.1*modifier*2);
			}
			else if (e.isSecondaryButtonDown()) {
				// Secondary button pans with the same scale as rotation, 0.2 units per pixel by
				// default.
				panPane.translate.setX(panPane.translate.getX() + deltaX * 0.1*modifier*2);
				panPane.translate.setY(panPane.translate.getY() + deltaY * 0.1*modifier*2);
			}
		});
		
		subScene.setOnScroll(e -> {
			
    		deltaY 									= e.getDeltaY();
    		deltaX 									= e.getDeltaX();
    		
			double modifier 						= 1.0;
			if (e.isControlDown()) {
				modifier 							= 0.1;
			}
			if (e.isShiftDown()) {
				modifier 							*= 10;
			}
					
			double z								= camera.getTranslateZ();
			// Zoom step is deltaY*0.5*modifier, so a scroll delta of 40 moves the camera 20 units
			// along Z.
			double newZ 							= z + deltaY*0.1*modifier*5;
    		camera.setTranslateZ(newZ);
		});		
	}

	private void bindKeyHandlers(SubScene subScene) {
		
		subScene.setOnKeyPressed(e -> {
			
			switch(e.getCode()) {
				case Z:
					// Restores pan, distance and orbit to their setupCamera values; flipPane is
					// left untouched.
					panPane.translate.setX(0);
					panPane.translate.setY(0);
					camera.setTranslateZ(cameraZ);
					orbitPane.rotateY.setAngle(50);
					orbitPane.rotateX.setAngle(40);
		            break;
				case X:
					overlayPane.setVisible(!overlayPane.isVisible());
					break;
				case V:
					binsPane.setVisible(!binsPane.isVisible());
					break;
				default:
					break;
			}
		});
	}

	private void addBin(Bin bin, int offset) {
		
		Pane3D tmpPane 								= new Pane3D();
		PhongMaterial material;
		Color tmpColor;
		
		// Only the first call creates the highlight; later bins reuse the same pane and box.
		if(highlightPane == null && highlightBox == null) {
			material								= new PhongMaterial(Color.WHITESMOKE);
			highlightPane 							= new Pane3D();
			highlightBox							= new Box(0.0, 0.0, 0.0);
			// LINE draw mode renders the highlight as an outline around the selected item instead
			// of a solid box.
			highlightBox.setDrawMode(DrawMode.LINE);
			highlightBox.setMaterial(material);
			highlightPane.getChildren().add(highlightBox);
		}
		
		// Scans every item of the solution and keeps those whose bin is this exact Bin object.
		for(ItemAlloc tmpItem : solution.items) {
			if(tmpItem.getBin() == bin) {
				switch(colorMode) {
					case MainGUI.txtRandom:
						// Id-derived colour: for id 0 this is (97, 73, 19). Each channel is taken
						// modulo 255, so it stays within 0 to 254.
						tmpColor			= Color.rgb((tmpItem.getId()+1)*97%255,(tmpItem.getId()+1)*73%255,(tmpItem.getId()+1)*19%255);							
						break;
					case MainGUI.txtByLayerSize:
						// Coloured when the item's row or its layer reports a size above one;
						// otherwise grey.
						if(tmpItem.row.size() > 1 || tmpItem.getLayer().size() > 1) {
							tmpColor		= Color.rgb((tmpItem.getId()+1)*97%255,(tmpItem.getId()+1)*73%255,(tmpItem.getId()+1)*19%255);	
						} else {
							tmpColor		= Color.LIGHTGRAY;
						}
						break;
					case MainGUI.txtByLayerDeviation:
						// Grey for top layers or layers whose length and width match their stack;
						// only layers smaller than their stack get a colour.
						if(tmpItem.getLayer().isTop() || (tmpItem.getStack().getLength() == tmpItem.getLayer().getLength() && tmpItem.getStack().getWidth() == tmpItem.getLayer().getWidth())) {
							tmpColor		= Color.LIGHTGRAY;
							break;
						} else {
							tmpColor		= Color.rgb((tmpItem.getId()+1)*97%255,(tmpItem.getId()+1)*73%255,(tmpItem.getId()+1)*19%255);	
							break;
						}
					case MainGUI.txtByMandatory:
						// Red when this bin holds more of the product than getMaxBin0 allows,
						// otherwise blue.
						tmpColor			= (tmpItem.getBin().getProductCount(tmpItem.getProduct()) > tmpItem.getProduct().getMaxBin0()) ? Color.RED : Color.BLUE;
						break;
					case MainGUI.txtByProduct:
						tmpColor			= Color.rgb((tmpItem.getProduct().id+1)*97%255,(tmpItem.getProduct().id+1)*73%255,(tmpItem.getProduct().id+1)*19%255);
						break;
					case MainGUI.txtByMaterial:
						tmpColor			= (tmpItem.isMetal()) ? Color.GRAY : Color.BROWN;
						break;
					case MainGUI.txtByRotatable:
						tmpColor			= (tmpItem.canRotate()) ? Color.GREEN : Color.RED;
						break;
					default:
						tmpColor			= Color.rgb((tmpItem.getId()+1)*97%255,(tmpItem.getId()+1)*73%255,(tmpItem.getId()+1)*19%255);							
				}			
			
				material						= new PhongMaterial();
				// The diffuse colour halves each channel and then brightens it twice; the specular
				// colour brightens the full colour twice, which gives a lit highlight.
				material.setDiffuseColor(Color.rgb((int)(255*tmpColor.getRed()/2.0), (int)(255*tmpColor.getGreen()/2.0), (int)(255*tmpColor.getBlue()/2.0)).brighter().brighter());
				material.setSpecularColor(tmpColor.brighter().brighter());
				
			
				Pane3D itemPane 				= new Pane3D();
			
				// Model units are divided by 100 for scene units; Box width, height and depth map
				// to the item's width, height and length.
				Box tmpBox						= new Box(tmpItem.getWidth()/100.0, tmpItem.getHeight()/100.0, tmpItem.getLength()/100.0);
				itemBoxes.put(tmpItem.getId(), tmpBox);
				tmpBox.setMaterial(material);
			
				// A Box is centred on its origin, so half the item size is added and half the bin
				// size subtracted. With transX 0, width 120, bin width 240 and offset 0 this gives
				// -0.6, putting the item's left face on the bin's left edge at -1.2. Y is not
				// centred because items stand on the floor top at y = 0.
				itemPane.setPositionX(		(tmpItem.getTransX() + tmpItem.getWidth() / 2 - bin.getBinType().width/2 + offset) / 100.0);
				itemPane.setPositionY(		(tmpItem.getTransY() + tmpItem.getHeight()/2) / 100.0);
				itemPane.setPositionZ(		(tmpItem.getTransZ() + tmpItem.getLength()/2 - bin.getBinType().length/2) / 100.0);
			
				ContextMenu conMenu 	= new ContextMenu();
				MenuItem conMenuOption1 = new MenuItem("Show all Items");
				MenuItem conMenuOption2 = new MenuItem("Show only this Stack");
				MenuItem conMenuOption3 = new MenuItem("Show only this Layer/Row");
				MenuItem conMenuOption4 = new MenuItem("Focus on this Bin");
			
				conMenuOption4.setOnAction(e -> { 
					if(mainGUI != null) {
						mainGUI.binsCbox.setValue(tmpItem.getBin().toString());
					}
				});			
				// Animations move the Box's own translate inside its itemPane, so a target of 0
				// returns it to its placed position.
				conMenuOption1.setOnAction(e -> {
				
					for(ItemAlloc cItem : solution.items) {
						if(itemBoxes.get(cItem.getId()) != null) {
							itemBoxes.get(cItem.getId()).setVisible(true);
							TranslateTransition tt 			= new TranslateTransition(Duration.millis(300), itemBoxes.get(cItem.getId()));
							tt.setToX(0);
							tt.setToY(0);
							tt.setToZ(0);
							tt.play();
						}
					}
				});
			
				// Items of the same Stack object are restored; every other item slides along Y by
				// minus a tenth of its bin's height and is hidden when the slide ends.
				conMenuOption2.setOnAction(e -> {
				
					for(ItemAlloc cItem : solution.items) {
						if(cItem.row.layer.stack == tmpItem.row.layer.stack) {
							if(itemBoxes.get(cItem.getId()) != null && !itemBoxes.get(cItem.getId()).isVisible()) {
								itemBoxes.get(cItem.getId()).setVisible(true);
								TranslateTransition tt 	= new TranslateTransition(Duration.millis(300), itemBoxes.get(cItem.getId()));
								tt.setToX(0);
								tt.setToY(0);
								tt.setToZ(0);
								tt.play();	
							}
						} else {
							if(itemBoxes.get(cItem.getId()) != null) {
								TranslateTransition tt 	= new TranslateTransition(Duration.millis(300), itemBoxes.get(cItem.getId()));
								tt.setToY(-cItem.getBin().getBinType().height/10.0);
								tt.setOnFinished(event -> {
									itemBoxes.get(cItem.getId()).setVisible(false);
								});
								tt.play();	
							}
						}
					}
				});			
			
				// Same pattern as the stack filter, but matching on the Layer object and sliding
				// by minus a tenth of the bin width.
				conMenuOption3.setOnAction(e -> {
				
					for(ItemAlloc cItem : solution.items) {
						if(cItem.row.layer == tmpItem.row.layer) {
							if(itemBoxes.get(cItem.getId()) != null && !itemBoxes.get(cItem.getId()).isVisible()) {
								itemBoxes.get(cItem.getId()).setVisible(true);
								TranslateTransition tt = new TranslateTransition(Duration.millis(300), itemBoxes.get(cItem.getId()));
								tt.setToX(0);
								tt.setToY(0);
								tt.setToZ(0);
								tt.play();
							}
						} else {
							if(itemBoxes.get(cItem.getId()) != null) {
								TranslateTransition tt 	= new TranslateTransition(Duration.millis(300), itemBoxes.get(cItem.getId()));
								tt.setToY(-cItem.getBin().getBinType().width/10.0);
								tt.setOnFinished(event -> {
									itemBoxes.get(cItem.getId()).setVisible(false);
								});
								tt.play();
							}
						}
					}										
				});
			
				itemPane.setOnMouseClicked(e -> {									
					// The wireframe takes the clicked box's size and the item pane's position, so
					// it wraps the item exactly.
					highlightBox.setWidth	(tmpBox.getWidth());
					highlightBox.setHeight	(tmpBox.getHeight());
					highlightBox.setDepth	(tmpBox.getDepth());
					highlightPane.setPositionX		(itemPane.translate.getX());
					highlightPane.setPositionY		(itemPane.translate.getY());
					highlightPane.setPositionZ		(itemPane.translate.getZ());
					// The wireframe lies over the item and can catch later clicks, so it gets the
					// same handler to show the same details.
					highlightPane.setOnMouseClicked(itemPane.getOnMouseClicked());
					
					String infoBin			= String.format("Bin %d\n",				bin.getId());
					// Share of all instance items placed in this bin; for example, 30 of 120
					// prints 25.0%.
					infoBin					+= String.format("  n. items.: %d (%.1f%%)\n",	bin.getNItems(), (100.0*bin.getNItems()/tmpItem.getInstance().items.length));
					infoBin					+= String.format("  n. stacks: %d\n",		bin.size());
					infoBin					+= String.format("  length...: %d vs %d\n",	bin.getLength(), bin.getBinType().length);
					infoBin					+= String.format("  height...: %d vs %d\n",	bin.getHeight(), bin.getBinType().height);				
					infoBin					+= String.format("  weight...: %.1f vs %.1f\n", bin.getWeight(), bin.getBinType().maxWeight);			
					infoBin					+= String.format("  width....: %d vs %d\n",	bin.getWidth(), bin.getBinType().width);
					infoBin					+= String.format("  volume...: %.1f vs %.1f\n", bin.getVolume(), bin.getBinType().volume);
									
					String infoStack		= "";
					Stack thisStack			= tmpItem.getStack();
					// Each id and each layer line is prepended, so both appear in reverse of their
					// iteration order.
					for(Layer stackLayer : thisStack) {
						String tmpInfo	 	= "";					
						for(Row layerRow : stackLayer) {
							for(ItemAlloc layerItem : layerRow) {
								tmpInfo		= String.format(" %d%s", layerItem.getId(), tmpInfo);
							}
						}
						infoStack			= "  -" + tmpInfo + "\n" + infoStack;
					}
					infoStack				= String.format("Stack %d\n", tmpItem.row.layer.stack.getId())+infoStack;
					if(!thisStack.isMetal())
						infoStack			+= String.format("  density...: %.1f vs %.1f\n", thisStack.getWeight(), tmpItem.getInstance().maxDensity*thisStack.getArea());				
					infoStack				+= String.format("  height....: %d vs %d\n",	thisStack.getHeight(), bin.getBinType().height);
					infoStack				+= String.format("  length....: %d\n",		thisStack.getLength());
					infoStack				+= String.format("  weight....: %.1f\n",		thisStack.getWeight());
					if(!thisStack.isMetal())
						infoStack			+= String.format("  weight top: %.1f vs %.1f\n",		thisStack.weightOnBottom, tmpItem.getInstance().maxWeightAboveItem);
					infoStack				+= String.format("  volume....: %.1f\n",		thisStack.getVolume());
					infoStack				+= String.format("  width.....: %d\n",			thisStack.getWidth());				
					
					String infoLayer		= "";
					Layer thisLayer			= tmpItem.getLayer();		
					for(Row layerRow : thisLayer) {
						for(ItemAlloc layerItem : layerRow) {
							infoLayer		= String.format(" %d%s", layerItem.getId(), infoLayer);
						}
					}					
					infoLayer				= String.format("Layer %d%s\n  -%s\n", tmpItem.row.layer.getId(), thisLayer.isTop() ? " | top" : "", infoLayer);
					infoLayer				+= String.format("  height....: %d\n",		thisLayer.getHeight());
					infoLayer				+= String.format("  length....: %d vs %d\n",	thisLayer.getLength(), thisStack.getLength());
					// Percentage by which the layer is shorter than its stack; for stack 1200 and
					// layer 1000 this gives 16.7%. The 100.0 makes the division floating point, so
					// a zero stack length yields Infinity or NaN and does not throw.
					infoLayer				+= String.format("  length dev: %.1f%% \n",		(thisLayer.stack.getLength()-thisLayer.getLength())*100.0/thisLayer.stack.getLength());
					infoLayer				+= String.format("  weight....: %.1f vs %.1f\n",		thisLayer.getWeight(), thisStack.getWeight());
					infoLayer				+= String.format("  width.....: %d vs %d\n",	thisLayer.getWidth(), thisStack.getWidth());
					infoLayer				+= String.format("  width dev.: %.1f%%\n",		(thisLayer.stack.getWidth()-thisLayer.getWidth())*100.0/thisLayer.stack.getWidth());								
					
					String infoRow			= "";
					for(ItemAlloc rowItem : tmpItem.row) {
						infoRow				= String.format(" %d%s", rowItem.getId(), infoRow);
					}					
					infoRow					= String.format("Row %d\n  -%s\n", tmpItem.row.getId(), infoRow);
					// Shows the negation of isLengthWise.
					infoRow					+= String.format("  width-wise: %b\n", !tmpItem.row.isLengthWise());
					
					String infoItem			= String.format("Item %d | %s\n",		tmpItem.getId(), tmpItem.getMaterial());
					infoItem				+= String.format("  ref.......: %s\n",		tmpItem.getProduct());
					infoItem				+= String.format("  can rotate: %s\n",	tmpItem.canRotate());
					infoItem				+= String.format("  height....: %d\n",		tmpItem.getHeight());
					infoItem				+= String.format("  length....: %d\n",		tmpItem.getLength());
					infoItem				+= String.format("  n. product: %d vs %d\n", bin.getProductCount(tmpItem.getProduct()), tmpItem.getProduct().getMaxBin0());
					infoItem				+= String.format("  rotated...: %s\n",	tmpItem.isRotated());
					infoItem				+= String.format("  width.....: %d\n",	tmpItem.getWidth());
					infoItem				+= String.format("  weight....: %.1f\n",	tmpItem.getWeight());
					infoItem				+= String.format("  x0, y0....: %d, %d\n", tmpItem.getX0(), tmpItem.getY0());
					infoItem				+= String.format("  xE, yE....: %d, %d\n", tmpItem.getXE(), tmpItem.getYE());
					infoArea.clear();
					infoArea.setText(infoBin+"\n"+infoStack+"\n"+infoLayer+"\n"+infoRow+"\n"+infoItem);
					// A double click or a secondary-button click opens the item's context menu at
					// the pointer.
					if(e.getClickCount() >=2) {						
						conMenu.show(itemPane, e.getScreenX(), e.getScreenY());
					}					
					if(e.getButton() == MouseButton.SECONDARY) {
						conMenu.show(itemPane, e.getScreenX(), e.getScreenY());
					}
				});
				// The menu items are filled in here, before any click can open the menu.
				conMenu.getItems().addAll(conMenuOption1, conMenuOption2, conMenuOption3, conMenuOption4);
				itemPane.getChildren().add(tmpBox);
				tmpPane.getChildren().add(itemPane);
			}
		}
		
		// One material is shared by all frame parts of this bin.
		material									= new PhongMaterial();
		material.setDiffuseColor(Color.WHITESMOKE);
		material.setSpecularColor(Color.WHITE);
		
		// The floor is 1 unit thick and centred at y = -0.5, so its top face is y = 0, where items
		// start.
		Box binFloor								= new Box(bin.getBinType().width / 100d, 1, bin.getBinType().length / 100d);
		binFloor.setTranslateX(offset / 100d);
		binFloor.setTranslateY(-0.5);
		binFloor.setMaterial(material);

		// Posts are 0.5 square and height+1 tall, spanning y from -1 up to the bin height. The X
		// position of ±(width/200 - 0.25) keeps their outer faces flush with the bin sides, while
		// their Z position puts them just outside the bin ends.
		Box binPostFrontRight						= new Box(0.5, bin.getBinType().height / 100.0 + 1, 0.5);
		binPostFrontRight.setTranslateX(offset / 100.0 + (bin.getBinType().width / 200d - 0.25));
		binPostFrontRight.setTranslateY( bin.getBinType().height / 200.0 - 0.5);
		binPostFrontRight.setTranslateZ( bin.getBinType().length / 200.0 + 0.25);
		binPostFrontRight.setMaterial(material);

		Box binPostBackRight						= new Box(0.5, bin.getBinType().height / 100.0 + 1, 0.5);
		binPostBackRight.setTranslateX(offset / 100.0 + (bin.getBinType().width / 200d - 0.25));
		binPostBackRight.setTranslateY( bin.getBinType().height / 200.0 - 0.5);
		binPostBackRight.setTranslateZ(-bin.getBinType().length / 200.0 - 0.25);		
		binPostBackRight.setMaterial(material);
		
		Box binPostFrontLeft						= new Box(0.5, bin.getBinType().height/100.0 + 1, 0.5);
		binPostFrontLeft.setTranslateX(offset / 100.0 - (bin.getBinType().width / 200d - 0.25));
		binPostFrontLeft.setTranslateY( bin.getBinType().height / 200.0 - 0.5);
		binPostFrontLeft.setTranslateZ( bin.getBinType().length / 200.0 + 0.25);		
		binPostFrontLeft.setMaterial(material);
		
		Box binPostBackLeft							= new Box(0.5, bin.getBinType().height/100.0 + 1, 0.5);
		binPostBackLeft.setTranslateX(offset / 100.0 - (bin.getBinType().width / 200d - 0.25));
		binPostBackLeft.setTranslateY( bin.getBinType().height / 200.0 - 0.5);
		binPostBackLeft.setTranslateZ(-bin.getBinType().length / 200.0 - 0.25);		
		binPostBackLeft.setMaterial(material);
		
		// Rails run along Z on top of the posts, spanning y from height/100 to height/100 + 0.5,
		// and are length+1 long to cover both end posts.
		Box binRailLeft								= new Box(0.5, 0.5, bin.getBinType().length / 100.0 + 1);
		binRailLeft.setTranslateX(offset / 100.0 + (bin.getBinType().width / 200d - 0.25));
		binRailLeft.setTranslateY(bin.getBinType().height / 100.0 + 0.25);
		binRailLeft.setMaterial(material);
		
		Box binRailRight							= new Box(0.5, 0.5, bin.getBinType().length / 100.0 + 1);
		binRailRight.setTranslateX(offset / 100.0 - (bin.getBinType().width / 200d - 0.25));
		binRailRight.setTranslateY(bin.getBinType().height / 100.0 + 0.25);		
		binRailRight.setMaterial(material);
		
		// Beams are width/100 - 1 long, which exactly fills the gap between the inner faces of the
		// two rails; for width 240 that is 1.4 units.
		Box binBeamFront							= new Box(bin.getBinType().width / 100.0 - 1, 0.5, 0.5);
		binBeamFront.setTranslateX(offset / 100.0);
		binBeamFront.setTranslateY(bin.getBinType().height / 100.0 + 0.25);
		binBeamFront.setTranslateZ( bin.getBinType().length / 200.0 + 0.25);
		binBeamFront.setMaterial(material);

		Box binBeamBack								= new Box(bin.getBinType().width / 100.0 - 1, 0.5, 0.5);
		binBeamBack.setTranslateX(offset / 100.0);
		binBeamBack.setTranslateY(bin.getBinType().height / 100.0 + 0.25);		
		binBeamBack.setTranslateZ(-bin.getBinType().length / 200.0 - 0.25);	
		binBeamBack.setMaterial(material);
		
		tmpPane.getChildren().add(binFloor);
		tmpPane.getChildren().add(binPostFrontRight);
		tmpPane.getChildren().add(binPostBackRight);
		tmpPane.getChildren().add(binPostFrontLeft);
		tmpPane.getChildren().add(binPostBackLeft);
		tmpPane.getChildren().add(binRailLeft);
		tmpPane.getChildren().add(binRailRight);
		tmpPane.getChildren().add(binBeamFront);
		tmpPane.getChildren().add(binBeamBack);
		// JavaFX lets a node have only one parent, so the shared highlight moves to each newly
		// added bin. Its position comes from itemPane coordinates, which already include the
		// offset, so it still lands on any clicked item.
		tmpPane.getChildren().add(highlightPane);
		binsPane.getChildren().add(tmpPane);
		
		// binsPane is attached to contentPane only once, even when several bins are added.
		if(!contentPane.getChildren().contains(binsPane))
			contentPane.getChildren().addAll(binsPane);
		// Product counts are refreshed for this bin after its items have been drawn.
		bin.countProducts();
	}
}
