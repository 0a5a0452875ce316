public final class EClosure2 {

	public byte width, direction, height = 0, frame;
	public int x, y;
	public int gunType;
	public boolean hostile;

	public EClosure2(CowGameCanvas ck, int posX, int posY, byte group, byte tier, byte mode, boolean active, int length) {
		this.direction = group;
		this.x = posX;
		this.y = posY;
		this.width = tier;
		this.height = mode;
		this.hostile = active;
		this.gunType = length;
	}
}
