/*
 * Builds an enemy actor from a numeric type and updates it each frame. The constructor loads the
 * actor's data, picks a random reward level from the current stage, and sets sprite, box sizes,
 * motion mode, flags, position, state and attack range by type. It then calls initStats, which
 * turns that reward level into health and combat values. initStats reads monsterType, and boss
 * cases overwrite reward before the call, so the call must stay last. update defers to Actor
 * first, then for type 114 only rebuilds the body, attack and reach boxes from the new position
 * and movement.
 */
package st.enemy;

import app.game.Config;
import app.game.GameConfig;
import app.game.LevelCurves;
import engine.core.game.sprite.Actor;
import engine.core.util.Rng;

public final class Monster extends Actor
{	
	public int spawnDelay;
	
	public int spawnCount;
	
	public int stepCount = 0;
	
	/**
	 * Minus one means no drop. Only types 100, 102, 104, 105, 106 and 107 assign a drop here, and
	 * 104 does so only for difficulty 15 or 16.
	 */
	public int dropItemId = -1;

	public int hitFlash = 0;
	
	public int monsterType = 0;
	
	/**
	 * Stays at minus one only until the constructor sets 8 for close-range types or 16 for all
	 * others.
	 */
	public int attackRange = -1;
	
	public int maxHealth = 0;
	
	/**
	 * Private and set only by initStats. maxHealth is copied from it after the stage doubling, so
	 * both start equal.
	 */
	private int health;
	
	public int reward = 0;
	
	private int cooldown = 0;
	
	public int speedBonus = 0;
	
	public int targetX = -1;
	
	public int targetY = -1;
	
	public int attackPower = 0;
	
	public int defense = 0;
	
	private int attackBonus = 0;
	
	private int stunTime = 0;
	
	private int knockbackTime = 0;
	
	private int invulnTime = 0;
	
	private int evadeChance = 0;
	
	private int armorValue = 0;
	
	/**
	 * Frame index lists for walking and attacking. Only types 100 to 109 assign them, and types
	 * 101, 103, 108 and 109 get walk frames only, so other types keep these arrays null.
	 */
	public int[] walkFrames, attackFrames;
	
	public int animTimer = 0;
	
	/**
	 * Default speed for every type whose case does not set its own. Regular types 0 to 67 never
	 * change it.
	 */
	public int moveSpeed = 3;

    public Monster(int monsterType, boolean spawn)
    {
        super(monsterType, spawn);
        loadData("enemydata", 15);
        
        // Stat level depends on the current stage
        if (GameConfig.currentStage < 3) this.reward = Rng.nextInt() % 3 + 15;
        else if (GameConfig.currentStage < 7) this.reward = Rng.nextInt() % 2 + 18;
        else if (GameConfig.currentStage < 11) this.reward = Rng.nextInt() % 2 + 18;
        else if (GameConfig.currentStage < 15) this.reward = Rng.nextInt() % 3 + 19;
        else if (GameConfig.currentStage < 19) this.reward = Rng.nextInt() % 3 + 19;
        else if (GameConfig.currentStage < 24) this.reward = Rng.nextInt() % 3 + 19;
        else if (GameConfig.currentStage < 29) this.reward = Rng.nextInt() % 3 + 19;
        else if (GameConfig.currentStage < 33) this.reward = Rng.nextInt() % 3 + 21;
        else if (GameConfig.currentStage < 38) this.reward = Rng.nextInt() % 3 + 21;
        else if (GameConfig.currentStage < 42) this.reward = Rng.nextInt() % 3 + 21;
        else if (GameConfig.currentStage < 48) this.reward = Rng.nextInt() % 3 + 21;
        else if (GameConfig.currentStage < 52) this.reward = Rng.nextInt() % 3 + 21;
        else if (GameConfig.currentStage < 56) this.reward = Rng.nextInt() % 3 + 21;
        else if (GameConfig.currentStage < 61) this.reward = Rng.nextInt() % 3 + 21;
        else if (GameConfig.currentStage < 66) this.reward = Rng.nextInt() % 3 + 21;
        else if (GameConfig.currentStage < 70) this.reward = Rng.nextInt() % 2 + 24;
        else if (GameConfig.currentStage < 74) this.reward = Rng.nextInt() % 2 + 24;
        else if (GameConfig.currentStage < 79) this.reward = Rng.nextInt() % 2 + 24;
        else if (GameConfig.currentStage < 83) this.reward = Rng.nextInt() % 2 + 24;
        
        // Stored before the switch and before initStats, since both branch on this field rather
        // than on the parameter.
        this.monsterType = monsterType;
        this.drawOffsetY = 0;
        // A zero range box is the default. Only types that call setRangeBox in their case end up
        // with a reach area.
        setRangeBox(0, 0);
        
        // Covers types 110 to 114. Passed to initStats as bossSpecial, where it raises invulnTime
        // from 5 to 25.
        boolean isChaserBoss = monsterType == 110 || monsterType == 111 || monsterType == 113 || monsterType == 114 || monsterType == 112;
        
        // Types with no case, such as 11, 12, 23 to 53 and 68 to 99, keep the defaults set above
        // and get no sprite or body size from this switch.
        switch (this.monsterType)
        {
            case 0:
            {
                setSprite(130);
                setBodySize(30, 30);
                break;
            }
            case 1:
            {
                setSprite(131);
                setBodySize(25, 250);
                break;
            }
            case 2:
            {
                setSprite(132);
                setBodySize(20, 20);
                break;
            }
            case 3:
            {
                setSprite(81);
                setBodySize(30, 30);
                setHitBox(30, 30);
                break;
            }
            case 4:
            {
                setSprite(135);
                setBodySize(20, 50);
                break;
            }
            case 5:
            {
                setSprite(129);
                setBodySize(15, 80);
                break;
            }
            case 6:
            {
                setSprite(128);
                setBodySize(30, 30);
                break;
            }
            case 7:
            {
                setSprite(119);
                setBodySize(20, 20);
                break;
            }
            case 8:
            {
                setSprite(120);
                setBodySize(20, 20);
                break;
            }
            case 9:
            {
            	setSprite(116);
            	setBodySize(20, 20);
            	break;
            }
            case 10:
            {
            	setSprite(140);
            	setBodySize(20, 20);
            	break;
            }
            case 13:
            {
            	setSprite(142);
            	setBodySize(26, 10);
            	break;
            }
            case 14:
            {
            	setSprite(141);
            	setBodySize(80, 50);
            	break;
            }
            case 15:
            {
                setSprite(13);
                setBodySize(35, 30);
                break;
            }
            case 16:
            {
            	setSprite(137);
            	setBodySize(30, 30);
            	break;
            }
            case 17:
            {
            	setSprite(146);
            	setBodySize(40, 20);
            	break;
            }
            case 18:
            {
            	setSprite(147);
            	setBodySize(20, 20);
            	break;
            }
            case 19:
            {
                setSprite(148);
                setBodySize(10, 10);
                break;
            }
            case 20:
            {
            	setSprite(143);
            	setBodySize(15, 15);
            	break;
            }
            case 21:
            {
            	setSprite(144);
            	setBodySize(20, 20);
            	break;
            }
            case 22:
            {
            	setSprite(145);
            	setBodySize(45, 20);
            	break;
            }
            case 54:
            {
                setSprite(122);
                setBodySize(20, 60);
                break;
            }
            case 55:
            {
                setSprite(7);
                setBodySize(30, 40);
                break;
            }
            case 56:
            {
                setSprite(9);
                setBodySize(30, 40);
                break;
            }
            case 57:
            {
                setSprite(1);
                setBodySize(20, 40);
                break;
            }
            case 58:
            {
                setSprite(17);
                setBodySize(20, 40);
                break;
            }
            case 59:
            {
                setSprite(107);
                setBodySize(20, 40);
                break;
            }
            case 60:
            {
                setSprite(112);
                setBodySize(20, 40);
                break;
            }
            case 61:
            {
                setSprite(113);
                setBodySize(20, 40);
                break;
            }
            case 62:
            {
                setSprite(100);
                setBodySize(20, 40);
                break;
            }
            case 63:
            {
                setSprite(114);
                setBodySize(20, 40);
                break;
            }
            case 64:
            {
                setSprite(111);
                setBodySize(20, 40);
                break;
            }
            case 65:
            {
                setSprite(110);
                setBodySize(20, 40);
                break;
            }
            case 66:
            {
                setSprite(104);
                setBodySize(20, 40);
                break;
            }
            case 67:
            {
                setSprite(115);
                setBodySize(20, 40);
                break;
            }
            case 100:
            {
            	this.walkFrames = new int[]{0,3};
                this.attackFrames = new int[]{0};
                this.dropItemId = 10;
            	this.behaviorType = 8;
            	setSprite(43);
            	this.baseSprite = 41;
            	setBodySize(35, 25);
            	setRangeBox(80, 80);
                setHitBox(20, 20);
            	break;
            }
            case 101:
            {
            	this.walkFrames = new int[]{0,3};
            	this.behaviorType = 2;
            	setSprite(40);
            	this.baseSprite = 38;
            	setBodySize(35, 20);
            	setHitBox(35, 20);
            	break;
            }
            case 102:
            {
            	this.walkFrames = new int[]{0,3};           
            	this.attackFrames = new int[]{1};
            	this.dropItemId = 9;
            	this.behaviorType = 8;
            	setSprite(56);
            	this.baseSprite = 54;
            	setBodySize(40, 25);
            	setHitBox(15, 15);
            	setRangeBox(100, 100);
            	break;
            }
            case 103:
            {
            	this.walkFrames = new int[]{1,4};
            	this.behaviorType = 2;
            	setSprite(66);
            	this.baseSprite = 64;
            	setBodySize(50, 30);
            	setHitBox(40, 30);
            	this.drawOffsetY = -5;
            	this.moveSpeed = 5;
            	break;
            }
            case 104:
            {
            	this.walkFrames = new int[]{1,4};
            	this.attackFrames = new int[]{2,6};
            	// Type 104 drops item 15 at difficulty 15, item 16 at difficulty 16, and nothing
            	// (minus one) at any other difficulty.
            	this.dropItemId= Config.difficulty == 15 ? 15 : Config.difficulty == 16 ? 16 : -1;
            	this.behaviorType = 8;
            	setSprite(69);
            	this.baseSprite = 67;
            	setBodySize(45, 45);
            	setRangeBox(100, 100);
            	setHitBox(40, 40);
            	this.moveSpeed = 6;
            	break;
            }
            case 105:
            {
            	this.walkFrames = new int[]{1,4};
            	this.attackFrames = new int[]{3};
            	this.dropItemId = 18;
            	this.behaviorType = 8;
            	setSprite(46);
         	    this.baseSprite = 44;
            	setBodySize(80, 30);
            	setHitBox(70, 30);
            	setRangeBox(100, 80);
            	this.moveSpeed = 5;
            	break;
            }
            case 106:
            {
            	this.walkFrames = new int[]{2,5};
            	this.attackFrames = new int[]{4};
            	this.dropItemId= 20;
            	this.behaviorType = 8;
            	setSprite(59);
            	this.baseSprite = 57;
            	setBodySize(40, 40);
            	setRangeBox(150, 150);
            	setHitBox(40, 40);
            	this.moveSpeed = 8;
               	break;
            }
            case 107:
            {
            	this.walkFrames = new int[]{2,5};
            	this.attackFrames = new int[]{5};
            	this.dropItemId= 21;
            	this.behaviorType = 8;
            	setSprite(62);
           	    this.baseSprite = 60;
           	 	setBodySize(120, 45);
           	 	setRangeBox(200, 100);
           	 	setHitBox(70, 40);
           	 	this.moveSpeed = 10;
           	 	break;
            }
            case 108:
            {
             	this.walkFrames = new int[]{2,5};
             	this.behaviorType = 2;
             	// Stage 47 uses an alternate sprite for this type, and type 109 below does the
             	// same. Both share baseSprite with the normal variant.
             	if (GameConfig.currentStage == 47) 
             		setSprite(86);
             	else 
             		setSprite(84);
             	this.baseSprite = 82;
             	setBodySize(40, 60);
           	 	setHitBox(40, 40);
           	    this.moveSpeed = 12;
           	    break;
            }
            case 109:
            {
             	this.walkFrames = new int[]{2,5};
             	this.behaviorType = 2;
             	if (GameConfig.currentStage == 47) 
             		setSprite(91);
             	else 
             		setSprite(89);
             	this.baseSprite = 87;
           		setBodySize(40, 70);
            	setHitBox(50, 50);
            	this.moveSpeed = 15;
            	break;
            }
            case 110:
            {
               	this.behaviorType = 8;
               	setSprite(49);
              	this.baseSprite = 47;
               	setBodySize(100, 75);
               	setRangeBox(120, 100);
               	// These two values replace the stage-table reward. On stage 2 this type gets speed
               	// 30 and reward 17. Everywhere else it gets speed 50 and reward 21.
               	this.moveSpeed = GameConfig.currentStage == 2 ? 30 : 50;
               	this.reward = GameConfig.currentStage == 2 ? 17 : 21;
               	break;
            }
            case 111:
            {
             	this.behaviorType = 8;
            	setSprite(133);
             	this.baseSprite = 51;
            	setBodySize(140, 50);
             	setHitBox(80, 50);
            	setRangeBox(120, 100);
            	this.moveSpeed = 10;
                // Fixed boss rewards here and in 112 to 114 override the stage table, so initStats
                // scales from these values instead.
                this.reward = 19;
            	break;
            }
            case 112:
            {
            	this.behaviorType = 2;
         		setSprite(80);
            	this.baseSprite = 78;
            	setBodySize(100, 100);
                setRangeBox(120, 100);
            	this.moveSpeed = 10;
            	this.reward = 21;
            	break;
            }
            case 113:
            {
            	this.behaviorType = 2;
            	setSprite(94);
            	this.baseSprite = 92;
              	setBodySize(25, 65);
             	setHitBox(50, 60);
            	setRangeBox(120, 60);
            	this.moveSpeed = 10;
                this.reward = 23;
            	break;
            }
            case 114:
            {
            	this.behaviorType = 2;
            	setSprite(77);
            	this.baseSprite = 72;
            	setBodySize(80, 80);
            	setHitBox(80, 70);
            	setRangeBox(120, 60);
            	this.reward = 25;
            	this.moveSpeed = 10;
            	break;
            }
        }
        
        // behaviorType 8 selects motion mode (1, 1) and every other behavior selects (1, 0).
        if (this.behaviorType == 8) setMotionMode(1, 1);
        else setMotionMode(1, 0);

        // Overrides the mode chosen above with (0, 0) for bosses 110, 111, 112 and 114 and for all
        // types up to 67. Type 113 is not listed, so it keeps (1, 0).
        if(this.monsterType == 110 || this.monsterType == 111 || this.monsterType == 112|| this.monsterType == 114 || this.monsterType <= 67) setMotionMode(0, 0);

        // Types up to 67 are the regular enemies. Boss types 100 and above leave isRegular as it
        // was.
        if(this.monsterType <= 67) this.isRegular = true;

        this.setPosition(this.startX, this.startY);

        this.state = 2;
        
        switch(monsterType)
        {
        	case 104:
        	case 108:
        	case 109:
        	case 110:
        	case 111:
        	case 112:
        	case 113:
        	case 114: this.attackRange = 8; break;
        	default: this.attackRange = 16; break;
        }
         
        this.animFrame = 0;
        
        this.setActive(true);
        this.visible = true;
        // Called last so it sees the final reward and monsterType. Options.enemyStrength chooses
        // the attack scaling inside initStats.
        initStats(this.reward, isChaserBoss, Options.enemyStrength);
    }
    
    // Derives health and combat values from the stat level; bosses get a stage-based health multiplier
    public final void initStats(int reward, boolean bossSpecial, int bossCondition)
    {      
    	 int target;
    	 
    	 // Health multiplier for the listed bosses: 3 on stage 2, 7 on any other stage.
    	 if(GameConfig.currentStage == 2) target = 3;
    	 else target = 7;
    	 
    	 // Example: reward 15 gives (10 + 300) * 80 / 100 = 248. A regular enemy doubles that to
    	 // 496, and below stage 11 it doubles again to 992.
    	 int baseHealth = (10 + reward * 20) * 80 / 100;
    	 
         if(this.monsterType != 113 && this.monsterType != 111 && this.monsterType != 110 && this.monsterType != 114 && this.monsterType != 112)
         {
        	 this.maxHealth = this.health = baseHealth << 1;
         }
         else 
         {
        	 // Example: type 110 on stage 2 has reward 17, so (10 + 340) * 80 / 100 = 280.
        	 // Multiplied by 3 that is 840, and the stage doubling below makes 1680.
        	 this.maxHealth = this.health = baseHealth * target;
         }

         // Only health is doubled, so maxHealth has to be copied again on the next line. Otherwise
         // it would keep the smaller value from above.
         if (GameConfig.currentStage < 11) this.health <<= 1;
         this.maxHealth = this.health;
         
         // A bossCondition of 0 scales attack to 80 percent, 1 to 100 percent, and any other value
         // to 120 percent. With reward 15 the base is 123, giving 98, 123 or 147.
         this.attackPower = (reward * 7 + 18) * (bossCondition == 0 ? 80 : bossCondition == 1 ? 100 : 120) / 100;
         // With reward 15 this is 82 * 80 / 100 = 65 under integer division.
         this.defense = (reward * 5 + 7) * 80 / 100;
         this.attackBonus = LevelCurves.attackBonus(reward) * 120 / 100;
         this.armorValue = LevelCurves.armor(reward) * 80 / 100;
         this.evadeChance = LevelCurves.evade(reward) * 50 / 100;
         // Both timers are derived from the already scaled attackPower, so they must be computed
         // after it. An attackPower of 98 gives a stunTime of 147 and a knockbackTime of 392.
         this.stunTime = this.attackPower * 150 / 100;
         this.knockbackTime = this.attackPower << 2;
         
         this.invulnTime = bossSpecial ? 25 : 5;
    }
    
    // Update
    
    @Override
    public final void update(int n)
    {	
        // Runs first so that getX, getY and the deltas below reflect this frame's movement.
        super.update(n);
        
        if(this.monsterType == 114)
        {
        	// Resets the body size each frame, since the boxes below are recomputed from it.
        	setBodySize(80, 80);
        	
        	// Faces direction 2 when moving right and 0 when moving left. With no horizontal
        	// movement the previous direction is kept.
        	if (getDeltaX() > 0) setDirection(2);
    	    else if (getDeltaX() < 0) setDirection(0);

    	    { int temp = bodyHeight; bodyX = getX() - (bodyWidth >> 1) + getDeltaX();
    	    // Centres the body box on the position plus this frame's delta. This places it where
    	    // the actor is heading rather than where it stood.
    	    bodyY = getY() - (temp >> 1) + getDeltaY();}
    	    
    	    // Only behaviorType 2 resizes the attack box, to half the actor's height and 80 wide.
    	    // Other behaviors keep the size they already had.
    	    if(this.behaviorType == 2)
    	    {
    	        attackBoxHeight = this.getHeight() >> 1;
    	        attackBoxWidth = 80;
    	    }
    	    
    	    // When facing 0 the attack box extends left from x, and otherwise it starts at x. Its
    	    // top sits one box height above y, shifted by the vertical delta.
    	    attackBoxX = getDirection() == 0 ? getX() - attackBoxWidth : getX();
    	    attackBoxY = getY() - attackBoxHeight + getDeltaY();
    	    // When facing 2 the reach box starts at x and extends right. Any other direction
    	    // places it to the left, and vertically it ends at y without the delta shift.
    	    reachBoxX = getDirection() == 2 ? getX() : getX() - reachBoxWidth;
    	    reachBoxY = getY() - reachBoxHeight;    	    
        }
    }
}
