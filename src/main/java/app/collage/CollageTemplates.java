/*
 * Fills a static lookup of collage layouts by category name. Each of the five categories gets a
 * list of six layouts, and each layout maps key 0 and key 1 to a Point. Constructing an instance
 * rebuilds both static fields and reuses currentTemplate as the list being filled for each
 * category. After the constructor, currentTemplate still refers to the HomeMakeoverCollages list,
 * so changes made through it also change that table entry.
 */
package app.collage;

import java.util.ArrayList;
import java.util.HashMap;

public class CollageTemplates{
    /**
     * Keys are the five category names put below; get with any other name returns null. A point is
     * read as templatesByName.get(name).get(index).get(key).
     */
    public static HashMap<String,ArrayList<HashMap<Integer, Point>>> templatesByName;
    public static ArrayList<HashMap<Integer, Point>> currentTemplate;


    public CollageTemplates(){
        // Replacing the static map on each construction discards the previous table, though
        // readers already holding the old map keep seeing it.
        templatesByName=new HashMap<>();
        currentTemplate=new ArrayList<>();

        {
            // Each layout map holds exactly two entries, keys 0 and 1; here layout index 0 pairs
            // (126, 59) with (352, 504).
            HashMap<Integer,Point> map=new HashMap<>();

            map.put(0,new Point(126, 59));
            map.put(1,new Point(352,504));
            // Layouts take list indexes in insertion order, 0 through 5.
            currentTemplate.add(map);

            // A fresh map is needed for each layout; reusing the map just added would overwrite
            // points already stored in the list.
            map=new HashMap<>();
            map.put(0,new Point(91,61));
            map.put(1,new Point(201,503));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(62,44));
            map.put(1,new Point(313,452));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(106,40));
            map.put(1,new Point(333,475));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(250,50));
            map.put(1,new Point(117,498));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(291,41));
            map.put(1,new Point(66,435));
            currentTemplate.add(map);
        }

        // The table stores this list by reference, which is why a new list is assigned before the
        // next category is filled.
        templatesByName.put("WeightLossCollages",currentTemplate);

        // Without this new list, the next category's six layouts would be appended to the
        // WeightLossCollages entry, which would then also be returned as MakeupCollages.
        currentTemplate=new ArrayList<>();

        {
            HashMap<Integer,Point> map=new HashMap<>();

            map.put(0,new Point(130, 75));
            map.put(1,new Point(255, 493));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(338,63));
            map.put(1,new Point(127,490));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(331,71));
            map.put(1,new Point(100,478));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(331,40));
            map.put(1,new Point(133,493));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(199,95));
            map.put(1,new Point(90,472));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(63,57));
            map.put(1,new Point(220,456));
            currentTemplate.add(map);
        }

        templatesByName.put("MakeupCollages",currentTemplate);

        currentTemplate=new ArrayList<>();

        {
            HashMap<Integer,Point> map=new HashMap<>();

            map.put(0,new Point(64, 64));
            map.put(1,new Point(399, 477));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(50,87));
            map.put(1,new Point(227,492));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(325,74));
            map.put(1,new Point(71,465));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(58,61));
            map.put(1,new Point(320,436));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(59,111));
            map.put(1,new Point(262,484));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(223,69));
            map.put(1,new Point(334,464));
            currentTemplate.add(map);
        }

        templatesByName.put("BodyBuildingCollages",currentTemplate);
        currentTemplate=new ArrayList<>();

        {
            HashMap<Integer,Point> map=new HashMap<>();

            map.put(0,new Point(45, 45));
            map.put(1,new Point(335, 465));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(65,42));
            map.put(1,new Point(265,468));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(315,50));
            map.put(1,new Point(15,460));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(47,91));
            map.put(1,new Point(227,476));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(55,54));
            map.put(1,new Point(210,447));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(275,55));
            map.put(1,new Point(63,446));
            currentTemplate.add(map);
        }

        templatesByName.put("HairstyleCollages",currentTemplate);
        currentTemplate=new ArrayList<>();

        {
            HashMap<Integer,Point> map=new HashMap<>();

            map.put(0,new Point(55, 85));
            map.put(1,new Point(275, 434));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(57,57));
            map.put(1,new Point(385,458));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(61,64));
            map.put(1,new Point(177,494));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(45,36));
            map.put(1,new Point(335,405));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(327,71));
            map.put(1,new Point(64,479));
            currentTemplate.add(map);

            map=new HashMap<>();
            map.put(0,new Point(55,85));
            // This key 1 point is the only one in the table with y below 400; every other key 1 y
            // falls between 405 and 504.
            map.put(1,new Point(375,285));
            currentTemplate.add(map);
        }

        templatesByName.put("HomeMakeoverCollages",currentTemplate);

    }
}
