public final class EClosure3 {

	public int x, y;
	public byte frame, direction, width, height;
	public byte health;
	public byte cooldown;
	public byte aimCounter, status;
	public boolean dead;
	public byte stunTimer;
	
	public EClosure3(CowGameCanvas ck, int posX, int posY, byte mode, byte flags, byte group) {
		this.status = -1;
		this.dead = false;
		this.x = posX;
		this.y = posY;
		this.width = mode;
		this.height = flags;
		this.health = 3;
	}
}
