/*
 * Converts between four video tuning values and a single quality level. getVideoLevel adds one
 * weight each for background refresh, video quantity and color depth, then picks the first
 * threshold in t_LEVEL_INDEX that the sum does not exceed. setVideoLevel maps a level to fixed
 * preset values, and toProperties renders a parameter set as strings. The level 2 and level 4
 * presets round-trip: scoring either preset returns its own level.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.serviceInterface.Properties;

public class VideoQualityMixer {
    private final static short t_BG_WEIGHT[] =   { 1000, 4000, 4000, 3000, 2000, 1000 };
    private final static int MAX_BG_INDEX=t_BG_WEIGHT.length;
    
    private final static short t_COLOR_WEIGHT[] = {2867, 0, 2182, 2867};	/* indexed by color depth / 8 */
    private final static int MAX_COLOR_INDEX=t_COLOR_WEIGHT.length;
    
    private final static short t_QTY_WEIGHT[]   = {2695, 2000, 2224, 2441, 2695, 3217};
    private final static int MAX_QTY_INDEX=t_QTY_WEIGHT.length;
    
    private final static short t_LEVEL_INDEX[] =	{5182, 6406, 7308, 8562, 9084, 10084};
    private final static int MAX_LEVEL_INDEX=t_LEVEL_INDEX.length;
    
    public static final class VIDEO_LEVEL_PARA   {
       public short m_BGRefresh;
       public short m_ColorDepth;
       public short m_VideoQty;
       public short m_BandwidthLimit;
    } 
	
	
	public static short getVideoLevel(VIDEO_LEVEL_PARA pVideoPara)
	{              
		 short levelWeight = 0, defLevel;
	    short nIndex;
		 short levalVal;
		
		/* start deducing level */
	    if (pVideoPara.m_BGRefresh <= 0x100){		
			// Drops the low four bits before searching for the lowest set bit. For example, 0x80
			// becomes 8 and stops at index 4 (weight 2000), 0x100 reaches index 5 (weight 1000),
			// and 0 never finds a bit, so it falls back to index 0.
			levalVal = (short)(pVideoPara.m_BGRefresh>>4);
			for(nIndex=1; nIndex < MAX_BG_INDEX; nIndex++){   // index of the lowest set bit
				if ((levalVal & 1) != 0)
					break;
				else
					levalVal >>= 1;
			}		
			if (nIndex >= MAX_BG_INDEX)	
				nIndex = 0;
	    }
	    else
	    	nIndex = 3;// default weight index for refresh values above 0x100

		levelWeight += t_BG_WEIGHT[nIndex];
		// VideoQty indexes the quantity table directly; values of 6 or more use index 0.
		nIndex = pVideoPara.m_VideoQty;	
		if (nIndex >=  MAX_QTY_INDEX)	
			nIndex = 0; 
	    levelWeight += t_QTY_WEIGHT[nIndex];
	    nIndex = pVideoPara.m_ColorDepth;
	    // Integer division by 8 gives the table index, so 24 maps to index 3 and 16 to index 2.
	    nIndex /= 8;    
	    if (nIndex == 1) // 8-bit color is always level 1
	    	return 1;
	    levelWeight += t_COLOR_WEIGHT[nIndex];    
	    
	    // For the level 2 preset the sum is 2000 + 2224 + 2867 = 7091. It exceeds 5182 and 6406
	    // but not 7308, so the loop stops at index 2.
	    for (defLevel = 0; defLevel < MAX_LEVEL_INDEX; defLevel++)        {      // define initial level from weight index
		    if (levelWeight > t_LEVEL_INDEX[defLevel])
		    	continue;  
		    else                                                                 
		    	break;   
	    }
	    
	    // When the sum exceeds all six thresholds, the loop ends at 6 with no increment, so 6 is
	    // the highest result.
	    if (defLevel < MAX_LEVEL_INDEX)
	    	defLevel++;			// effective level index 1 - MAX_LEVEL_INDEX 
	    
	    // Lowers the level to VideoQty when that is smaller, except at the top level; in the 7091
	    // example, index 2 becomes level 3 and is then lowered to 2.
	    if ( (pVideoPara.m_VideoQty < defLevel) && (defLevel < MAX_QTY_INDEX) )
	    	defLevel = pVideoPara.m_VideoQty;
	    
	    return defLevel;
	}
	

	public static VIDEO_LEVEL_PARA setVideoLevel(short nLevel){  
		
	    VIDEO_LEVEL_PARA pVideoPara=new VIDEO_LEVEL_PARA();
	    pVideoPara.m_BandwidthLimit = 0; //set BW limit to 0 if use setLevel
	    
	    // Level 4 and any level without a case, including 0 and values above 6, take the default
	    // preset; levels 2 and 3 differ only in VideoQty.
	    switch(nLevel){        
	    case 1:
	    	pVideoPara.m_BGRefresh = 0x100;
	    	pVideoPara.m_ColorDepth = 16;   
	    	pVideoPara.m_VideoQty = 2;
	    	break;
	    case 2:
	    	pVideoPara.m_BGRefresh = 0x80;
	    	pVideoPara.m_ColorDepth = 24;   
	    	pVideoPara.m_VideoQty = 2;
	    	break;	    
	    case 3:
	    	pVideoPara.m_BGRefresh = 0x80;
	    	pVideoPara.m_ColorDepth = 24;   
	    	pVideoPara.m_VideoQty = 3;
	    	break;	
	    case 5:
	    	pVideoPara.m_BGRefresh = 0x40;
	    	pVideoPara.m_ColorDepth = 24;   
	    	pVideoPara.m_VideoQty = 5;
	    	break;
	    case 6:
	    	pVideoPara.m_BGRefresh = 0x20;
	    	pVideoPara.m_ColorDepth = 24;   
	    	pVideoPara.m_VideoQty = 5;
	    	break;
	    default:   
	    	pVideoPara.m_BGRefresh = 0x40;
	    	pVideoPara.m_ColorDepth = 24;   
	    	pVideoPara.m_VideoQty = 4;
	    }//end switch
	    
	    return pVideoPara;
	}
	
	public static Properties toProperties(VIDEO_LEVEL_PARA vqlPara){
		Properties ppts=new Properties();
		
		// Keys match entries of Transmitter.txPropertyNames, and the result holds only these four
		// tuning values.
		ppts.put("BGRefresh", Short.toString(vqlPara.m_BGRefresh));
		ppts.put("BandwidthLimit", Short.toString( vqlPara.m_BandwidthLimit));
		ppts.put("ColorDepth", Short.toString( vqlPara.m_ColorDepth));
		ppts.put("VideoQty", Short.toString( vqlPara.m_VideoQty));
		
		return ppts;
	}
}
