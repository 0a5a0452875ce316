public final class EClosure {

	public byte width, frame;
	
	public byte height = 0;
	
	public int x, y;
	
	public EClosure(CowGameCanvas ck, int posX, int posY, byte type, byte level) {
		this.x = posX;
		this.y = posY;
		this.width = type;
		this.height = level;
		this.frame = 0;
	}
}
