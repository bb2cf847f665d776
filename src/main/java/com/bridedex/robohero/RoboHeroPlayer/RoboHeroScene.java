/*
 * Holds the robot's fixed joint tables and two helpers that read them. Every table uses the same
 * joint index: 0–4 and 11–15 are the two legs, 5–10 the arms and 16 the head. In 18-entry poses,
 * slot 17 (MS) is a time slot. getStandData turns the center angles into a pose list.
 * getJointMirror reflects an angle about one joint's center onto the center of that joint's
 * partner, which it looks up in MirrorJoint.
 */
package com.bridedex.robohero.RoboHeroPlayer;

import com.bridedex.robohero.App;
import com.bridedex.robohero.R;

import java.util.ArrayList;

public class RoboHeroScene {
	RoboHeroRemote remote;
	
	/**
	 * Copies all 18 entries of ModelJointCenter in order, so the result is the center pose with
	 * 500 in slot 17. Each call builds a new list, so callers may change it.
	 */
	public static ArrayList<Integer> getStandData(){
		ArrayList<Integer> arr = new ArrayList<Integer>();
		for (int degree : DefaultValues.ModelJointCenter){
			arr.add(degree);
		}
		return arr;
	}
	
	
	
	/**
	 * Public, mutable static tables indexed by joint number, so a write anywhere changes them for
	 * every reader. ModelJointCenter, UndefinedPose, ModelJointDirectionSame and JointEnglishName
	 * have 18 entries and include slot 17. The limit, default, servo-index and mirror tables have
	 * 17.
	 */
	public static class DefaultValues{
		public static String RoboHeroUrl = "http://192.168.4.1/";
		public static int AllLeg[] = {0,1,2,3,4,15,14,13,12,11};
		public static int AllHand[] = {5,6, 7,8,9,10};
		public static int Head = 16;
		public static int MS = 17;		
		public static int SKIP = -1;
		/**
		 * Every joint slot is SKIP (-1) and the time slot is 0.
		 */
		public static int[] UndefinedPose = new int[]{SKIP,SKIP,SKIP,SKIP,SKIP,SKIP,SKIP, SKIP,SKIP,SKIP,SKIP,SKIP,SKIP,SKIP,SKIP, SKIP,SKIP,0};
		public static int[] needReverseServos = new int[]{3,5,10,12,1,14};
		public static int[] ModelJointCenter = new int[]{135,135,135,135,135, 135, 200,135,135, 60,   135,135,135,135,135, 135, 90, 500};
		public static int[] ModelDefaultAngel = new int[]{ 90,0,0,0,180,   0,155,0,0     ,195,   180,180,0,0,0,       90,0};
		public static int[] servoLimitMin = new int[]{60,80,170,50,50, 10,25,20,20,  40 ,10,115,210,110,40, 110,  30};
		public static int[] servoLimitMax = new int[]{165,220,50,165,155, 260,220,235,235, 230 ,260,215,100,220,180, 210,   150       };
		public static String ModelJointVectorRAW = "zyyyzxzzzzxzyyyzy";
		public static String[] ModelJointRotationAxis = new String[]{};
		public static boolean[] ModelJointDirectionSame = new boolean[]{true,false,false,true,true, true,false,true,false,true,   true,true,false,true,true,    true,true,true};
		public static int[] ModelJointTOServoIndex= new int[]{21,20,19,18,17, 8,9,10,6,5,4,  12,13,14,15,16, 3};
		/**
		 * The calibration pose is 135 for joints 0–15 and 90 for the head, followed by five zeros.
		 * The adjust screen sends the first 17 entries to its 3D view. It sends the first 18 to
		 * the robot, with slot 17 set to 500.
		 */
		public static int[] AdjustPose = new int[]{135,135,135,135,135, 135,135,135,135,135, 135,135,135,135,135, 135,90, 0,0,0,0,0};
		/**
		 * Partner of each joint: left and right swap in reverse order (0↔15, 5↔10, 7↔8) and the
		 * head maps to itself. Valid indexes are 0–16.
		 */
		public static int[] MirrorJoint = new int[] {15,14,13,12,11, 10,9,8,7,6,5,4, 3,2,1,0, 16};

		/**
		 * Resolved from the app context the first time DefaultValues is touched, so
		 * App.getContext() must already return a context by then. Entry 17 names the time slot.
		 */
		public static String[] JointEnglishName = new String []{App.getContext().getString(R.string.l_foot),
																App.getContext().getString(R.string.l_ankle),
																App.getContext().getString(R.string.l_knee),
																App.getContext().getString(R.string.l_thigh),
																App.getContext().getString(R.string.l_hip),
																App.getContext().getString(R.string.l_shoulder),
																App.getContext().getString(R.string.l_elbow),
																App.getContext().getString(R.string.l_hand),
																App.getContext().getString(R.string.r_hand),
																App.getContext().getString(R.string.r_elbow),
																App.getContext().getString(R.string.r_shoulder),
																App.getContext().getString(R.string.r_hip),
																App.getContext().getString(R.string.r_thigh),
																App.getContext().getString(R.string.r_knee),
																App.getContext().getString(R.string.r_ankle),
																App.getContext().getString(R.string.r_foot),
																App.getContext().getString(R.string.head),
																App.getContext().getString(R.string.time_ms)};
																

		
	}
	
	/**
	 * Takes an index of 0–16. It computes result = center[partner] − (value − center[index]).
	 * Example: index 6 (center 200) with value 210 gives offset 10; the partner is 9 (center 60),
	 * so the result is 50.
	 */
	public static int getJointMirror(int index , int value){
		int to = DefaultValues.MirrorJoint[index];
		int vector = value - DefaultValues.ModelJointCenter[index];
		int result = 0;
		// Every case computes the same formula; the labels only group shoulders, elbows and hands.
		switch(index){
			case 5:  // for shoulder
			case 10: 
				result = vector*-1	+ RoboHeroScene.DefaultValues.ModelJointCenter[to];
				break;
			case 6: // elbow
			case 9:
				result = vector*-1	+ RoboHeroScene.DefaultValues.ModelJointCenter[to];
				break;
			case 7: // hand
			case 8: 
				result = vector*-1	+ RoboHeroScene.DefaultValues.ModelJointCenter[to];
				break;
			default :
				result = vector*-1	+ RoboHeroScene.DefaultValues.ModelJointCenter[to];	
				break;
		}
		
		return result;
	}
}
