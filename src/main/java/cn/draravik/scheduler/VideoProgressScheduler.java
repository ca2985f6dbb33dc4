/*
 * Moves video progress that is buffered in Redis hashes into the MobileUserVideoProgress table, on
 * a fixed delay. Each run finds the keys matching video:progress:batch:* and takes the user and
 * chapter ids from each key. It renames the hash to a ":flushing" key so that new writes start a
 * fresh hash, inserts or updates the row for that user and chapter, and then deletes the renamed
 * key. A failure on one key is logged, and the loop goes on to the next key.
 */
package cn.draravik.scheduler;

import cn.draravik.entity.po.Chapter;
import cn.draravik.entity.po.MobileUserVideoProgress;
import cn.draravik.mapper.ChapterMapper;
import cn.draravik.mapper.MobileUserVideoProgressMapper;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class VideoProgressScheduler {

    private static final Logger log = LoggerFactory.getLogger(VideoProgressScheduler.class);

    @Autowired
    @Qualifier("kryoRedisTemplate")
    private RedisTemplate redisTemplate;

    @Resource
    private MobileUserVideoProgressMapper mobileUserVideoProgressMapper;


    @Resource
    private ChapterMapper chapterMapper;



    /**
     * With a fixed delay, the next run starts only after this one ends, so runs of this bean do
     * not overlap.
     */
    @Scheduled(fixedDelayString = "${video.progress.flush-interval}")
    public void flushProgressToMySQL() {
        // The pattern also matches ":flushing" keys left by a failed run, so those are retried
        // here.
        String pattern = "video:progress:batch:*";
        Set<String> keys = redisTemplate.keys(pattern);

        if (keys == null || keys.isEmpty()) {
            return;
        }

        for (String key : keys) {
            try {
                HashOperations<String, String, Object> ops = redisTemplate.opsForHash();
                Object currentTimeObj = ops.get(key, "lastPosition");
                Object durationObj = ops.get(key, "spentTime");

                // A hash missing either field is skipped and stays in Redis untouched.
                if (currentTimeObj == null || durationObj == null) {
                    continue;
                }

                // These parses only screen the live hash; a non-numeric value throws and is logged
                // below. The values actually used are read again from the renamed key.
                int currentTime = Integer.parseInt(currentTimeObj.toString());
                int spentTime = Integer.parseInt(durationObj.toString());
                // key 格式: video:progress:batch:{userId}:{chapterId}
                String[] parts = key.split(":");
                // A key with fewer than five parts lacks an id and is skipped.
                if(parts.length < 5){
                    continue;
                }
                // For example, "video:progress:batch:12:345" gives userId 12 and chapterId 345. A
                // ":flushing" key has six parts, with the ids in the same places.
                Integer userId = Integer.valueOf(parts[3]);
                Integer chapterId = Integer.valueOf(parts[4]);
                // The hash is renamed and read again, so progress the player writes from now on goes
                // into a new hash for the next run. A renamed hash left by a failed run is flushed first.
                String flushKey = key.endsWith(":flushing") ? key : key + ":flushing";
                // renameIfAbsent fails while a ":flushing" hash for this user and chapter still
                // exists, so the live hash waits until that one has been flushed.
                if (!flushKey.equals(key) && !redisTemplate.renameIfAbsent(key, flushKey)) {
                    continue;
                }
                // If a field is missing here, toString throws and the renamed hash stays for the
                // next run.
                currentTime = Integer.parseInt(ops.get(flushKey, "lastPosition").toString());
                spentTime = Integer.parseInt(ops.get(flushKey, "spentTime").toString());

                // selectOne throws if several rows match one user and chapter; the catch below
                // logs it.
                MobileUserVideoProgress videoProgress = mobileUserVideoProgressMapper.selectOne(new LambdaQueryWrapper<MobileUserVideoProgress>()
                        .eq(MobileUserVideoProgress::getChapterId, chapterId).eq(MobileUserVideoProgress::getMobileUserId, userId));
                if (Objects.isNull(videoProgress)){
                    MobileUserVideoProgress progress = new MobileUserVideoProgress();
                    progress.setChapterId(chapterId);
                    progress.setMobileUserId(userId);
                    progress.setSpentTime(spentTime);
                    progress.setLastPosition(currentTime);
                    progress.setUpdateTime(LocalDateTime.now());
                    Chapter chapter = chapterMapper.selectById(chapterId);
                    // Integer division truncates: position 90 with video duration 600 gives 9000 /
                    // 600 = 15. A zero duration throws, and the renamed key is kept.
                    Integer progressPercent = (currentTime * 100) / (chapter.getVideoDuration().intValue());
                    progress.setProgress(progressPercent);
                    mobileUserVideoProgressMapper.insert(progress);
                }else {
                    // The buffered spent time is added to the stored value.
                    videoProgress.setSpentTime(videoProgress.getSpentTime() + spentTime);
                    // Position and percentage only move forward, so rewatching earlier parts adds
                    // spent time without lowering them.
                    if (currentTime > videoProgress.getLastPosition()){
                        videoProgress.setLastPosition(currentTime);
                        Chapter chapter = chapterMapper.selectById(chapterId);
                        Integer progressPercent = (currentTime * 100) / (chapter.getVideoDuration().intValue());
                        videoProgress.setProgress(progressPercent);
                    }
                    videoProgress.setUpdateTime(LocalDateTime.now());
                    mobileUserVideoProgressMapper.updateById(videoProgress);
                }


                // The renamed key is deleted only after the database write succeeds. A failed write
                // leaves it in Redis, so it is retried on a later run.
                redisTemplate.delete(flushKey);

                // The videoId placeholder logs the chapter id, and duration is the spent time from
                // this batch.
                log.info("Flushed progress: userId={}, videoId={}, duration={}",
                        userId, chapterId, spentTime);

            } catch (Exception e) {
                log.error("Flush progress failed for key: {}", key, e);
            }
        }
    }

}
