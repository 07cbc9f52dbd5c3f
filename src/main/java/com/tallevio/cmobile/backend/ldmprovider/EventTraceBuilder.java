package com.tallevio.cmobile.backend.ldmprovider;

import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.Point;
import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.common.mapmatching.MapMatching;
import com.normetec.its.common.mapmatching.MatchResult;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Permet de construire et de mettre a jours une trace qui se trouve en 
 * permanence en amont du vehicule
 */
public class EventTraceBuilder {

    public static final String TAG= "TraceBuilder : ";
   
    /**Nombre de point mis au moment de l'envois*/
    static final int TRACE_SIZE = 40;
    
    /**Distance de pertinence*/
    static final int RELEVANCE_DISTANCE_AS_INT = 1000;
    
    /**taille maximum de la tampon*/
    static final int BUFFER_SIZE = 100;
    
    
    public Point getLastKnowPosition() {
        return lastKnowPosition;
    }
    
    
    /**
     * Retourne le tableau  au vu de sa taille et le derniere point ou nous etions
     */
     public java.util.List<Point> getTrace(){
        // Returns null while the trace is empty, even when a position is known. Otherwise it
        // returns at most TRACE_SIZE points: the last position followed by trace points from the
        // front. With 100 buffered points that is 1 + 39 = 40.
        java.util.List<Point> toReturn;
        // on verifie si le tampon contient des donnees
        if (trace.isEmpty()){
        	return null;
        }
         
        // on retourne ce qu'il a
        toReturn=new ArrayList<Point>();

        // on ajout le point courrant
        toReturn.add(lastKnowPosition);

        // puis les points au dessus jusqu'a TRACE_SIZE
        if(trace.size() < TRACE_SIZE){
            toReturn.addAll(trace);
        }else{
            toReturn.addAll(trace.subList(0, TRACE_SIZE-1));
        }

        return toReturn;
    }
    
    
    /**derniere postion que la station contenait. 
     * A partir de cette position, on essaye de faire un map-matching
     * sur la trace
     */
    private Point lastKnowPosition;
  
   
    /** 
     * liste de points que l'on a utilise
     */
    private List<Point> trace=new LinkedList<Point>();

       
    
    /**
     * Met à jour la trace au vu de la position courante
     */
    public void updateLocalStation(LdmStation localStation){
    	Point currentPosition=new Point(localStation.getLongitude(), localStation.getLatitude());
    	lastKnowPosition=currentPosition;

    	//Si la trace n'est pas vide
		if(!trace.isEmpty()){
			//on recolle à la trace
			MapMatching mm=MapMatching.getInstance();
			// The newest point is kept at index 0 and the oldest at the end, so the distances
			// below are measured from the front.
			MatchResult mr=mm.matchPointOnLinear(currentPosition, trace);
			//Si on ne se trouve pas sur la trace
			if(mr==null){
				// on reset la trace si on est a plus de 100m de celle-ci
		    	if(distance(currentPosition, trace.get(0))>100){
		    		// After this reset the front is the current position. The following 25 check
		    		// then sees a distance of 0 and does not add it twice.
		    		trace.clear();
		    		trace.add(currentPosition);
		            LogFactory.getLog().log(TAG+ "GPS position jumped, clear the trace and add the current point");
		    	}
		    	// Si on est a plus de 25m du debut de la trace, on l'ajoute. 
		    	if(distance(currentPosition, trace.get(0))>25){
		    		trace.add(0, currentPosition);
		    	}
			// Si, on ce trouve sur la trace
			}else{
				// Si on est a au plus 125m du debut de la trace, on retire la partie parcourue
				if(!(mr.getDistanceAlongLinear()>(100 + 25))){
					// On evalue la longeur de trace qui à diparu
					double removedLength=mr.getDistanceAlongLinear();
					// Drops front segments until their summed length covers the distance travelled
					// along the trace. With 30 and segments of 20 and 15, two points go (30-20=10,
					// then 10-15=-5), and the projection becomes the new front.
					do{
						// Si la taille de la trace vaut moins de 2 => on vide tout
						if(trace.size()<2){
							// With fewer than two points no segment is left, and the trace then
							// holds only the projection.
							trace.clear();
							break;
						}
						
						// on retirre un point à la liste et on calcule la distance 
						Point startingPoint=trace.get(0);
						trace.remove(0);
						Point endingPoint=trace.get(0);
						double distance=distance(startingPoint, endingPoint);
						removedLength -= distance;
						
					}while(removedLength>0);
					
					// on ajoute la projection en debut de trace
					trace.add(0, mr.getProjection());
					
				// Si on se trouve a plus de 25m du debut de la trace => on ajoute la position  	
				}else if(distance(currentPosition, trace.get(0))>25){
		    		trace.add(0, currentPosition);
		            LogFactory.getLog().log(TAG+ "Added because match but not at the beginning of trace");
				} 
			}
		}else{
			trace.add(currentPosition);
		}
		
		// On vide la trace au besoin
		while(trace.size()>BUFFER_SIZE)
			trace.remove(trace.size()-1);
	}
        
	
	/**
	 * Points are built as (longitude, latitude), so y is read as latitude and x as longitude.
	 */
	private double distance(Point start,Point end ){
		return MapMatching.distance(start.y, start.x, end.y, end.x);
	}
	 

   
  
}
