/*
 * A node in a tree of widgets that paints itself and its children and carries messages through the
 * tree. Each widget keeps its children as Node entries in an ordered map keyed by label; the map's
 * order is the painting order. It records its own position and enabled flag in rootNode. Bubbling
 * messages climb through handleMessage to the root, and others start at the widget that handles
 * them. routeMessage then carries positional messages down to the deepest child that is hit, and
 * that widget's message listeners receive them. Adding or removing a child notifies the child
 * listeners, and paint applies pending z-order requests as it draws.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Widget implements Visual
{
    public int width, height;
    public int anchorX = 0;
    public int anchorY = 0;
    public int paddingX = 0;
    public int paddingY = 0;
    
    private int dirtyFlags    = 0x00;
    private int stateFlags    = 0x00;
    /**
     * A scaled copy that updateBackground keeps in step with width and height; null means nothing
     * is drawn behind the content.
     */
    private GImage background = null;

    /**
     * Maps label to Node. getValuesInOrder gives the painting order, with the last entry drawn on
     * top, and routeMessage searches from that end.
     */
    public OrderedMap children = new OrderedMap();
    public Widget parent = null;
    /**
     * Each value is cast to DataHandler when notifyListeners runs.
     */
    public OrderedMap messageListeners = new OrderedMap();
    private OrderedMap childListeners  = new OrderedMap();
    public boolean enabled = true;
    /**
     * Holds this widget's own position, set by setPosition, and the enabled flag that hide clears.
     */
    public Node rootNode = new Node(this, 0, 0, "ROOT");

    /**
     * Changing the size rescales the background image to match.
     */
    public void setSize(int w, int h)   
    {
      this.width  = w;
      this.height = h;
      updateBackground();
    }
    
    public Widget(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    /**
     * Turns an anchor point into the top-left corner. Bit 1 centres horizontally, bit 2 puts the
     * point at the right edge, bit 8 centres vertically and bit 0x20 puts it at the bottom. For a
     * 40x20 widget, alignTo(100, 50, 1 | 0x20) places it at (80, 30).
     */
    public final void alignTo(int x, int y, int align)
    {
        if ( (align & 1) == 1 )
            x -= this.width >> 1;
            
        if ( (align & 2) == 2 )
            x -= this.width;
            
        if ( (align & 8) == 8 )
            y -= this.height >> 1;
            
        if ( (align & 0x20) == 0x20 )
            y -= this.height;
            
        setPosition(x, y);
    }
    
    public final void setPosition(int x, int y)
    {
        this.rootNode.x = x;
        this.rootNode.y = y;
    }
    
    /**
     * A message whose sender is this widget has finished routing, and it goes to the message
     * listeners under the key "ARG_MSG". Any other message is handled here, which may bubble it up
     * or route it down.
     */
    public final void dispatchMessage(ArgMessage msg) 
    {
        if ( msg.sender == this )
        {
            Hashtable args;
            
            // notify the listener that message have arrived
            (args = new Hashtable()).put("ARG_MSG", msg);
            notifyListeners(this.messageListeners, args);
        } 
        else 
        {
            // handle the message then
            handleMessage(msg);
        }
    }
    
    /**
     * A bubbling message goes to the parent's dispatchMessage, and so on up the tree until a
     * widget without a parent routes it. A message that does not bubble is routed from this
     * widget. Subclasses may override this.
     */
    public void handleMessage(ArgMessage msg) 
    {
        if ( msg.bubbles ) 
        {            
            if ( this.parent != null ) 
            {
                this.parent.dispatchMessage(msg);
            } 
            else 
            {
                this.routeMessage(msg);
            }
        } 
        else 
        {
            this.routeMessage(msg);
        }
    }
    
    /**
     * For types 1 to 3 the children are tried from last to first, skipping those without a scene
     * or whose root node is disabled. The first one that HitTest.contains accepts gets the message
     * in its own coordinates, and routing continues there. When no child takes it, the message is
     * marked as sent by this widget and dispatched, which delivers it to this widget's listeners.
     */
    public final void routeMessage(ArgMessage msg)
    {
        Widget scene;    
        Node n;
        Vector vec = this.children.getValuesInOrder();
		int i;
		
        // messages of types 1-3 carry a position and go to the topmost child under it
        if ( 
            (msg.type == 1) ||
            (msg.type == 2) ||
            (msg.type == 3) 
           )
        {
        
            for ( i = vec.size() - 1; i >= 0; i -- ) 
            {
                if 
                (
                    ((n = (Node) vec.elementAt(i)).scene != null) &&
                    (n.scene.rootNode.enabled)
                )
                {
                    scene = n.scene;
                    if ( 
                        HitTest.contains(
                            msg.x, msg.y, 
                            n.x, n.y, 
                            scene.width, scene.height
                        ) 
                       ) 
                    {
                        // Converts to the child's coordinates: a point at (50, 40) in a child
                        // placed at (30, 20) arrives as (20, 20).
                        msg.x = msg.x - n.x + Math.abs(0);
                        msg.y = msg.y - n.y + Math.abs(0);
                        n.scene.routeMessage(msg);
                        return;
                    }
                }
            }
        }

        // the holder can take care of the rest of the messages.
        msg.sender = this;
        this.dispatchMessage(msg);
    }
    
    /**
     * The node is stored under its label in the children map. Only a child that has a widget gets
     * this widget as its parent, and only then are the child listeners told, under the key
     * "ARG_NODE_CHILD_ADDEDCHILD".
     */
    public final void addChild(String label, Widget scene, int x, int y) 
    {   
        Widget self;
        Node newNode = new Node(scene, x, y);
        
        // tweak the label into node      
        newNode.label = label;
        
        // then attach the node to scene graph. 
        self = this;
        if ( newNode != null )
        {
            self.children.put(newNode.label, newNode);

            // adopt the node
            if ( newNode.scene != null )
            {
                newNode.scene.parent = self;
                
                // the hashtable that is passed to its listeners    
                Hashtable args;
                (args = new Hashtable()).put( "ARG_NODE_CHILD_ADDEDCHILD", newNode );
                    
                // notify children listeners
                self.notifyListeners(self.childListeners, args);
            }
        }
    }
    
    /**
     * An unknown label does nothing; otherwise the node leaves the map and the child listeners
     * receive it under "ARG_NODE_CHILD_REMOVEDCHILD".
     */
    public final void removeChild(String label)
    {
        Node n;
        
        if ( (n = (Node) this.children.get(label)) != null )
        {   
            // detach the node to scene graph.        
            this.children.remove(label);
        
            // the hashtabe that is passed to its listeners
            Hashtable args;
            
            (args = new Hashtable()).put( "ARG_NODE_CHILD_REMOVEDCHILD", n );
            
            // notify children listeners
            this.notifyListeners(this.childListeners, args);
        }
    }
    
    public final Node getChild(String label) 
    {
        return (Node) this.children.get(label);
    }
    
    /**
     * Paints the background, its own content and every child scene, applying each
     * child's z-order request to the order of its parent's children.
     * A change of a child's position or size is dispatched as a
     * message of type 7.
     */
    public void paint(Graphics graphics, int layer) {
        Widget parent;
        Vector vec;
        Node n;
        int 
          x, y,
          width, height;
          
        parent     = this;
        
        // The background is drawn at this widget's origin at its full size, before anything else.
        if ( this.background != null )
        {
          background.drawRegion(
            graphics,
            Math.abs(0),
            Math.abs(0),
            parent.width,
            parent.height,
            0x00,
            0x00,
            0x00, 0x00);
        }
        
        // the widget's own content, under its children
        paint(graphics);
        
        // Children are drawn in map order, so later entries cover earlier ones.
        vec        = parent.children.getValuesInOrder();

        for ( 
            Enumeration enumeration = vec.elements(); 
            enumeration.hasMoreElements();
            ) 
        {
            if 
            ( 
                ((n = (Node) enumeration.nextElement()) 
                != null) && (n.scene != null)
            ) 
            {
                Node curNode = n;
                if 
                ( 
                  (curNode.scene != null) && 
                  (curNode.scene.parent != null)
                ) 
                {
                    // buffer up
                    parent = curNode.scene.parent;
                    
                    int prev_anchorX = curNode.anchorX, 
                        prev_anchorY = curNode.anchorY, 
                        prev_width   = curNode.width, 
                        prev_height                     = curNode.height;
                        
                    // override parameters
                    if (curNode.visible) 
                    {
                      curNode.anchorX =  curNode.anchorX;
        
                      curNode.anchorY =  curNode.anchorY;
                      curNode.width  =  
                                      curNode.width;
                      curNode.height =  
                                      curNode.height;
                    }
                   
                    // push zIndex modifications
                    if (curNode.zOrder > -5) 
                    {
                        int  oldPos, newPos;
                        int  maxIndex, minIndex;
                        OrderedMap attribs;
                        
                        attribs = parent.children;
                        newPos  = curNode.zOrder;
                        maxIndex = attribs.getValuesInOrder().size() - 1;
                        minIndex = 0;
                        
                        if 
                        ( 
                            (newPos == -1) ||
                            (newPos >= maxIndex) 
                        )
                        {
                            newPos = maxIndex;
                        } 
                        else if (newPos == -2) 
                        {
                            newPos = minIndex;
                        } 
                        else if ( curNode.zOrder == -3) 
                        {
                            newPos = -1;
                            if 
                            ( 
                                attribs.containsValue(null)
                            ) 
                            {
                                int[] indices = 
                                    attribs.indexOfValue(null);
                                
                                newPos = indices[0];
                            }
                        } 
                        else if 
                        (
                            ( curNode.zOrder == -4) &&
                            (attribs.containsValue(null))
                        ) 
                        {
                            if 
                            (
                                attribs.containsValue( null )
                            )      
                            {
                                int[] indices = 
                                    attribs.indexOfValue(null);
                                    
                                oldPos = indices[0];
                                if (oldPos == maxIndex) 
                                {
                                    newPos = maxIndex;
                                } 
                                else 
                                {
                                    newPos = oldPos + 1;
                                }           
                            } 
                            else 
                            {
                                newPos = -1;
                            }
                        }
                        
                        // Example with children [a, b, c] and b.zOrder = -2: maxIndex is 2 and
                        // newPos is 0, so b is removed, leaving [a, c], and reinserted at index 0,
                        // giving [b, a, c].
                        if ( newPos >= 0 ) 
                        {
                            // Moving to the top only reorders the keys vector and leaves the
                            // node's map entry as it is.
                            if ( newPos == maxIndex ) 
                            {
                                // just move to the top
                                String label;
                                OrderedMap map;
                                map = attribs;
                                
                                if 
                                (  
                                    ((label = curNode.label) != null) &&
                                    (map.map.containsKey(label))
                                )
                                {
                                    map.keys.removeElement( label );   
                                    map.keys.addElement( label );
                                }
                                
                            } 
                            else 
                            {
                                String label;
                                int    index;
                                Node val;
                                OrderedMap map;
                                
                                // detach the node, then insert it at the new position
                                attribs.remove( curNode.label );
                                label = curNode.label;
                                index = newPos;
                                val = curNode;
                                map = attribs;
                                if 
                                (    
                                    (label != null) &&
                                    (val   != null)
                                ) 
                                {
                                    // The node is put back only when the index lies within the
                                    // remaining keys and the label is no longer in the map.
                                    if 
                                    (
                                        (index >= 0)       &&
                                        (index <= 
                                            map.keys.size() - 1) &&
                                        (!map.map.containsKey(label))
                                    ) 
                                    {
                                        map.map.put( label, val );
                                        map.keys.insertElementAt( label, index );
                                    }
                                }
                            }
                        }
                    } 
                    else if ( curNode.zOrder < -5 ) 
                    {
                        // clamp the node zIndex here    
                        curNode.zOrder = -5;
                    }
                    
                    if ( curNode.visible ) 
                    {
                        curNode.anchorX = prev_anchorX;
                        curNode.anchorY = prev_anchorY;
                        curNode.width   = prev_width;
                        curNode.height  = prev_height;
                    }
                }

                // Position and size are captured before the child paints, so that changes the
                // child makes during its own paint can be detected below.
                x        = n.x;
                y        = n.y;
                width    = n.scene.width;
                height   = n.scene.height;
                
                // The child draws in its own coordinates. The translation is undone right after,
                // so later siblings start from this widget's origin.
                graphics.translate(x,y);
                n.scene.paint( graphics, layer );
                
                graphics.translate(-x,-y);
                // notify bounds update
                if 
                (  
                  (n.x != x)      ||
                  (n.y != y)      ||
                  (n.scene.width  != width) ||
                  (n.scene.height != height)
                ) 
                {
                    // The type 7 message carries this widget as sender, so dispatchMessage passes
                    // it straight to this widget's message listeners.
                    ArgMessage msg =
                        new ArgMessage(
                            this,
                            null,
                            null,
                            true,
                            7,
                            0, 0, 0
                        );
                                                        
                    this.dispatchMessage(msg);
                }
            }
        }
    }
    
    /**
     * Runs only when a background exists and its size differs from the widget's. The result
     * replaces the background, so later resizes scale the already scaled image. A zero or negative
     * width or height drops the background.
     */
    private void updateBackground()
    {
      if ( this.background == null )
        return;
      
      if ( 
        (width != background.getWidth()) ||
        (height != background.getHeight())
      )
      {
        GImage src = this.background;
        GImage scaled;

        // nearest-neighbour scaling of the background pixels
        if ( (src != null) && (width > 0) && (height > 0) )
        {
          // The index arithmetic treats these pixels as rows of src.getWidth() values, top row
          // first.
          int[] srcPixels = src.getRGB(0, 0, -1, -1);
          int[] dstPixels = new int[width * height];
          // colStep and colRemainder step through a source row using an error term, and rowSkip
          // and rowRemainder do the same for rows. For a 10x6 source scaled to 4x3, colStep is 2,
          // colRemainder 2, rowSkip 10 and rowRemainder 0. Columns 0, 2, 5 and 7 are then taken
          // from rows 0, 2 and 4.
          int rowSkip      = src.getHeight() / height * src.getWidth() - src.getWidth();
          int rowRemainder = src.getHeight() % height;
          int colStep      = src.getWidth() / width;
          int colRemainder = src.getWidth() % width;
          int dst      = 0;
          int srcIndex = 0;
          int rowError = 0;

          for ( int row = height; row > 0; row -- )
          {
            int colError = 0;
            for ( int col = width; col > 0; col -- )
            {
              dstPixels[dst++] = srcPixels[srcIndex];
              srcIndex += colStep;
              if ( (colError += colRemainder) >= width )
              {
                colError -= width;
                srcIndex++;
              }
            }
            // After the inner loop srcIndex has advanced exactly one source row, because the
            // column steps add up to the source width. rowSkip then jumps over the rest of the
            // rows this step covers.
            srcIndex += rowSkip;
            if ( (rowError += rowRemainder) >= height )
            {
              rowError -= height;
              srcIndex += src.getWidth();
            }
          }
          scaled = GImage.createRGBImage(width, height, dstPixels);
        }
        else
        {
          scaled = null;
        }
        this.background = scaled;
      }
    } 
    
    /**
     * Draws the widget's own content; paint(Graphics, int) calls it before the children.
     */
    public void paint(Graphics graphics)
    {
    }
    
    public final int getWidth() 
    {
        return width;
    }
    
    /**
     * Rescales the background to the new width; the height stays as it is.
     */
    public final void setWidth(int width)
    {
        this.width = width;
        updateBackground();
    }
    
    public final int getHeight() 
    {
        return height;
    }
    
    /**
     * routeMessage skips a widget whose flag is cleared, so it stops receiving positional
     * messages; paint does not check the flag and still draws it.
     */
    public void hide()
    {
        this.rootNode.enabled = false;
    }
    
    /**
     * Calls handle(this, args) on each value of map in the map's order. Every value must be a
     * DataHandler, or the cast throws and the remaining listeners are skipped.
     */
    public final void notifyListeners(
        OrderedMap map, Hashtable args
    )
    {
        Vector vec = map.getValuesInOrder();
        
        for ( 
            Enumeration enumeration = vec.elements(); 
            enumeration.hasMoreElements(); 
          ) 
        {
            DataHandler listener;
            
            (listener = (DataHandler) enumeration.nextElement())
                .handle(this, args);
        }
    }
    
}
