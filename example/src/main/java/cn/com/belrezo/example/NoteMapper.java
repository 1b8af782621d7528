package cn.com.belrezo.example;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * Host MyBatis mapper on the note table (MariaDB demo), used by RemoteNoteServiceImpl.
 */
@Mapper
public interface NoteMapper {

    /**
     * #{text} is bound as a parameter; the result is 0 when no row matches.
     */
    @Select("select count(*) from note where text = #{text}")
    int count(String text);
}
